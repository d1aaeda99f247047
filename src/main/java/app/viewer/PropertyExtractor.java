package app.viewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Извлекает значимые параметры (Площадь, Объём, Масса, Защитный слой, Класс арматуры и т.д.)
 * из свойств модели.
 *
 * Стратегия:
 *   1. Ищем поля в группах properties, psets, propertySets, quantities.
 *   2. Сверяем имена свойств с каталогом [PROPERTY_LABELS] (нормализация через [normalizeKey]).
 */
public abstract class PropertyExtractor {

    private static final int MAX_PROPERTY_VISIT_COUNT = 1024;
    private static final int MAX_PROPERTY_VALUE_LENGTH = 160;

    /** Корни, в которых ищем свойства. */
    private static final List<String> PROPERTY_ROOTS = List.of(
            "properties", "psets", "propertySets", "quantities"
    );

    /**
     * Каталог известных параметров: нормализованный ключ → русское название для показа.
     * Много вариантов (ru + en), чтобы покрыть разные модели.
     */
    @SuppressWarnings("unchecked")
    public static final Map<String, String> PROPERTY_LABELS = (Map<String, String>) q5.v_2.r0(new p5.b_2[]{
            // Площадь
            new p5.b_2("площадь", "Площадь"),
            new p5.b_2("area", "Площадь"),
            new p5.b_2("netarea", "Площадь"),
            new p5.b_2("общаяплощадь", "Общая площадь"),
            new p5.b_2("grossarea", "Общая площадь"),
            new p5.b_2("площадьповерхности", "Площадь поверхности"),
            new p5.b_2("surfacearea", "Площадь поверхности"),
            new p5.b_2("netsurfacearea", "Площадь поверхности"),
            new p5.b_2("боковаяплощадь", "Боковая площадь"),
            new p5.b_2("netsidearea", "Боковая площадь"),
            new p5.b_2("grosssidearea", "Боковая площадь"),
            new p5.b_2("площадьсечения", "Площадь сечения"),
            new p5.b_2("crosssectionarea", "Площадь сечения"),
            // Объём
            new p5.b_2("объём", "Объём"),
            new p5.b_2("volume", "Объём"),
            new p5.b_2("netvolume", "Объём"),
            new p5.b_2("объем", "Объём"),
            new p5.b_2("общийобъём", "Общий объём"),
            new p5.b_2("grossvolume", "Общий объём"),
            new p5.b_2("объёмбетона", "Объём бетона"),
            new p5.b_2("concretevolume", "Объём бетона"),
            new p5.b_2("объембетона", "Объём бетона"),
            // Масса / вес
            new p5.b_2("масса", "Масса"),
            new p5.b_2("weight", "Масса"),
            new p5.b_2("mass", "Масса"),
            new p5.b_2("netweight", "Масса"),
            new p5.b_2("grossweight", "Масса"),
            // Геометрия
            new p5.b_2("толщина", "Толщина"),
            new p5.b_2("thickness", "Толщина"),
            new p5.b_2("длина", "Длина"),
            new p5.b_2("length", "Длина"),
            new p5.b_2("barlength", "Длина"),
            new p5.b_2("scheduledcutlength", "Длина"),
            new p5.b_2("диаметр", "Диаметр"),
            new p5.b_2("diameter", "Диаметр"),
            new p5.b_2("nominaldiameter", "Диаметр"),
            new p5.b_2("bardiameter", "Диаметр"),
            // Армирование / арматура
            new p5.b_2("армирование", "Армирование"),
            new p5.b_2("reinforcement", "Армирование"),
            new p5.b_2("screedreinforcement", "Армирование"),
            new p5.b_2("классарматуры", "Класс арматуры"),
            new p5.b_2("steelgrade", "Класс арматуры"),
            new p5.b_2("reinforcementgrade", "Класс арматуры"),
            new p5.b_2("шагарматуры", "Шаг арматуры"),
            new p5.b_2("barspacing", "Шаг арматуры"),
            new p5.b_2("spacing", "Шаг арматуры"),
            new p5.b_2("spacingpattern", "Шаг арматуры"),
            new p5.b_2("количествостержней", "Количество стержней"),
            new p5.b_2("barcount", "Количество стержней"),
            // Защитный слой
            new p5.b_2("защитныйслой", "Защитный слой"),
            new p5.b_2("concretecover", "Защитный слой"),
            new p5.b_2("cover", "Защитный слой"),
            // Прочность
            new p5.b_2("прочность", "Прочность"),
            new p5.b_2("strength", "Прочность"),
            new p5.b_2("concretestrength", "Прочность"),
            new p5.b_2("compressivestrength", "Прочность"),
            // Огнестойкость
            new p5.b_2("огнестойкость", "Огнестойкость"),
            new p5.b_2("firerating", "Огнестойкость"),
            new p5.b_2("fireresistancerating", "Огнестойкость"),
            // Несущий / наружный
            new p5.b_2("несущий", "Несущий"),
            new p5.b_2("loadbearing", "Несущий"),
            new p5.b_2("наружный", "Наружный"),
            new p5.b_2("isexternal", "Наружный"),
            // Производитель / обозначение / стандарт
            new p5.b_2("производитель", "Производитель"),
            new p5.b_2("manufacturer", "Производитель"),
            new p5.b_2("марка", "Марка"),
            new p5.b_2("mark", "Марка"),
            new p5.b_2("reference", "Марка"),
            new p5.b_2("стандарт", "Стандарт"),
            new p5.b_2("standard", "Стандарт"),
            new p5.b_2("гост", "Стандарт"),
            // Отделка / профиль / физсвойства
            new p5.b_2("отделка", "Отделка"),
            new p5.b_2("finish", "Отделка"),
            new p5.b_2("профиль", "Профиль"),
            new p5.b_2("profile", "Профиль"),
            new p5.b_2("теплопроводность", "Теплопроводность"),
            new p5.b_2("thermalconductivity", "Теплопроводность"),
            new p5.b_2("плотность", "Плотность"),
            new p5.b_2("massdensity", "Плотность"),
            new p5.b_2("density", "Плотность"),
            // Расход воздуха / мощность
            new p5.b_2("расходвоздуха", "Расход воздуха"),
            new p5.b_2("designairflowm3h", "Расход воздуха"),
            new p5.b_2("мощность", "Мощность"),
            new p5.b_2("nominalpowerw", "Мощность"),
            // Монтаж
            new p5.b_2("монтаж", "Монтаж"),
            new p5.b_2("mounting", "Монтаж")
    });

    /** Ключи пути, ветви под которыми не обходятся. */
    @SuppressWarnings("unchecked")
    public static final Set<String> SKIP_KEYS = (Set<String>) q5.z_2.d0(new String[]{
            "bimvisibility",
            "envelopegeometry",
            "geometryscope",
            "geometryvalidation",
            "modeldecision",
            "placementdrawing",
            "revitcompatibility",
            "sourcedrawing"
    });

    /** Собирает известные параметры из групп свойств узла: подпись → значение. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> collectProperties(JSONObject node) {
        if (node == null) return q5.s_2.b;
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        e6.r_2 budget = new e6.r_2();
        // Roots are walked in PROPERTY_ROOTS order. Because entries use putIfAbsent and the map
        // keeps insertion order, a label found under "properties" takes precedence over the same
        // label under "quantities".
        for (String root : PROPERTY_ROOTS) {
            Object rootValue = node.opt(root);
            walkProperties(budget, out, rootValue, q5.r_2.b, 0);
        }
        return out;
    }

    // Рекурсивный обход с ограничением глубины, числа посещений и размера результата.
    public static final void walkProperties(
            e6.r_2 budget,
            LinkedHashMap<String, String> out,
            Object value,
            List<String> path,
            int depth
    ) {
        // Depths 0 through 6 are visited, and each object, array or value-with-unit step adds one
        // level.
        if (depth > 6) return;
        // The counter is incremented before the comparison, so every call counts against the
        // limit, including calls that return early for depth, null or skipped paths. One budget is
        // shared by all roots of a node, so a large "properties" group can leave nothing for
        // "quantities".
        if (budget.b++ >= MAX_PROPERTY_VISIT_COUNT) return;
        // The result holds at most 48 labels.
        if (out.size() >= 48) return;
        if (value == null || value.equals(JSONObject.NULL)) return;
        // Every key of the path is checked, not just the last one, so a skip key anywhere above
        // the value cuts off the whole branch.
        for (String key : path) {
            if (SKIP_KEYS.contains(normalizeKey(key))) return;
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            // Свойство в виде объекта со значением и единицей измерения:
            // { "Площадь": { "value": 12.5, "unit": "m²" } }
            if (obj.has("value")) {
                String leafKey = (String) q5.j.I0(path);
                if (leafKey != null && PROPERTY_LABELS.containsKey(normalizeKey(leafKey))) {
                    String unit = m6.g_2.a1(obj.optString("unit", "")).toString();
                    Object rawVal = obj.opt("value");
                    String valStr = rawVal != null ? rawVal.toString() : null;
                    String merged = null;
                    if (valStr != null) {
                        merged = m6.g_2.J0(unit) ? valStr : valStr + " " + unit;
                    }
                    // The merged text is walked again with the same path, so its leaf key still
                    // matches the catalog. This step counts against depth and budget. A null
                    // merged value ends at the null check.
                    walkProperties(budget, out, merged, path, depth + 1);
                    return;
                }
            }
            // A "value" object whose leaf key is not in the catalog falls through to here, and its
            // "value" and "unit" children are walked as ordinary keys.
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                // The limits are checked again before each child so a full budget or result stops
                // the loop without starting further calls.
                if (budget.b >= MAX_PROPERTY_VISIT_COUNT || out.size() >= 48) break;
                String key = it.next();
                Object childValue = obj.opt(key);
                ArrayList<String> childPath = new ArrayList<>(path.size() + 1);
                childPath.addAll(path);
                childPath.add(key);
                walkProperties(budget, out, childValue, childPath, depth + 1);
            }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            int max = Math.min(arr.length(), 32);
            for (int i = 0; i < max; i++) {
                // Array elements keep the array's path, so the key above the array serves as their
                // leaf key. Only the first 32 elements are visited.
                walkProperties(budget, out, arr.opt(i), path, depth + 1);
            }
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            String leafKey = (String) q5.j.I0(path);
            if (leafKey == null) return;
            // Only the first "Материалы" on the path is used.
            int materialsIndex = -1;
            for (int i = 0; i < path.size(); i++) {
                if (Objects.equals(path.get(i), "Материалы")) {
                    materialsIndex = i;
                    break;
                }
            }
            String label = PROPERTY_LABELS.get(normalizeKey(leafKey));
            if (label == null) {
                // Unlike the catalog lookup, this check uses the raw key without normalization, so
                // "категория" or "Категория " does not match.
                if (materialsIndex >= 0 && CATEGORY_NAMES.contains(leafKey)) {
                    label = leafKey;
                }
                if (label == null) return;
            }
            // Booleans are shown as "Да"/"Нет" rather than "true"/"false".
            String rawValue = value.equals(Boolean.TRUE) ? "Да"
                    : value.equals(Boolean.FALSE) ? "Нет"
                    : m6.g_2.a1(value.toString()).toString();
            if (m6.g_2.J0(rawValue)
                    || (value instanceof Number && !Double.isFinite(((Number) value).doubleValue()))) {
                return;
            }
            if (Objects.equals(label, "Марка")) {
                // matches() must cover the whole value, so "3F09A1" is dropped but "Марка 3F09A1"
                // is kept.
                if (Pattern.compile("[0-9A-F]{6,}").matcher(rawValue).matches()) return;
                // find() rejects any value that contains three or more lowercase Latin letters
                // followed by '-' or '/', such as "wall-01". Cyrillic marks like "КЖ-1" pass.
                if (Pattern.compile("[a-z]{3,}[-/]").matcher(rawValue).find()) return;
            }
            // Context is used only when at least two keys follow "Материалы". For the path
            // "Материалы", "Бетон", "Слой", "Толщина" the key is "Бетон · Толщина". For
            // "Материалы", "Толщина" it is just "Толщина".
            String categoryContext = materialsIndex >= 0 && path.size() > materialsIndex + 2
                    ? (path.get(materialsIndex + 1) + " · " + label)
                    : label;
            if (!ValueSanitizer.isMeaningfulValue(categoryContext)) return;
            String safeValue = ValueSanitizer.selectValue(label, rawValue);
            if (safeValue != null) {
                String finalKey = m6.g_2.Z0(categoryContext, MAX_PROPERTY_VALUE_LENGTH);
                // putIfAbsent: первое найденное значение не перезаписывается
                out.putIfAbsent(finalKey, safeValue);
            }
        }
    }

    /**
     * Выбирает имя материала: materialName из описания меша, иначе имя геометрии, если это
     * не техническое имя стиля поверхности (IfcSurfaceStyleShading / IfcSurfaceStyleRendering).
     * При ifcMetadataVersion >= 2 используется только materialName.
     */
    public static String resolveMaterialName(String geometryName, JSONObject meshInfo) {
        String explicitName = meshInfo != null ? meshInfo.optString("materialName") : null;
        if (explicitName != null && !m6.g_2.J0(explicitName)) {
            return ValueSanitizer.filterValidValues(explicitName);
        }
        int ifcVersion = meshInfo != null ? meshInfo.optInt("ifcMetadataVersion", 0) : 0;
        // For version 2 and above the geometry name is never used. Without materialName the result
        // is built from an empty string.
        if (ifcVersion >= 2) return "";
        // Names of surface style entities are not material names, so they are not shown.
        boolean isTechnical = m6.o_2.x0(geometryName, "IfcSurfaceStyleShading")
                || m6.o_2.x0(geometryName, "IfcSurfaceStyleRendering");
        return ValueSanitizer.filterValidValues(isTechnical || geometryName == null ? "" : geometryName);
    }

    /** Нормализует ключ: нижний регистр, только буквы/цифры. */
    public static String normalizeKey(String key) {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String lower = key.toLowerCase(Locale.ROOT);
        // Spaces, underscores and punctuation are removed, so "Net Area" becomes "netarea". "ё" is
        // kept distinct from "е", which is why the catalog lists both "объём" and "объем". The key
        // must not be null.
        return Pattern.compile("[^a-zа-яё0-9]").matcher(lower).replaceAll("");
    }

    /**
     * Имена свойств, которые принимаются без каталога [PROPERTY_LABELS],
     * если путь к значению проходит через «Материалы».
     */
    @SuppressWarnings("unchecked")
    public static final Set<String> CATEGORY_NAMES = (Set<String>) q5.z_2.d0(new String[]{
            "Категория",
            "Категория слоя",
            "Профиль",
            "Доля",
            "Толщина слоя"
    });
}
