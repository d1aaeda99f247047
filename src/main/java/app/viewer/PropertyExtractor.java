/*
 * Pulls a small, labelled set of known building-element parameters out of a model node's JSON
 * property groups for display. collectProperties runs walkProperties over each root group in turn.
 * All the walks share one visit budget and one insertion-ordered result map, so the caps and the
 * first-found-wins rule apply to the node as a whole. walkProperties descends objects and arrays
 * and unwraps value/unit objects; at scalar leaves it maps the normalized last key to a display
 * label, then filters and formats through PropertyValueFormatter. resolveMaterialName separately
 * picks a material name from mesh metadata or the geometry name.
 */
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
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Ref;

/**
 * Извлекает значимые параметры (Площадь, Объём, Масса, Защитный слой, Класс арматуры и т.д.)
 * из свойств модели.
 *
 * Стратегия:
 *   1. Ищем поля в группах properties, psets, propertySets, quantities.
 *   2. Сверяем имена свойств с каталогом [PROPERTY_LABELS] (нормализация через [normalizeKey]).
 */
public abstract class PropertyExtractor {

    /**
     * Counts walkProperties calls across all roots of one node, including calls that return at
     * once, such as for a missing root or a null value.
     */
    private static final int MAX_PROPERTY_VISIT_COUNT = 1024;
    /**
     * Despite its name, this limit is applied to the result key (the label or the category
     * context), not to the value text.
     */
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
    public static final Map<String, String> PROPERTY_LABELS = (Map<String, String>) MapsKt.mapOf(new Pair[]{
            // Площадь
            new Pair("площадь", "Площадь"),
            new Pair("area", "Площадь"),
            new Pair("netarea", "Площадь"),
            new Pair("общаяплощадь", "Общая площадь"),
            new Pair("grossarea", "Общая площадь"),
            new Pair("площадьповерхности", "Площадь поверхности"),
            new Pair("surfacearea", "Площадь поверхности"),
            new Pair("netsurfacearea", "Площадь поверхности"),
            new Pair("боковаяплощадь", "Боковая площадь"),
            new Pair("netsidearea", "Боковая площадь"),
            new Pair("grosssidearea", "Боковая площадь"),
            new Pair("площадьсечения", "Площадь сечения"),
            new Pair("crosssectionarea", "Площадь сечения"),
            // Объём
            new Pair("объём", "Объём"),
            new Pair("volume", "Объём"),
            new Pair("netvolume", "Объём"),
            new Pair("объем", "Объём"),
            new Pair("общийобъём", "Общий объём"),
            new Pair("grossvolume", "Общий объём"),
            new Pair("объёмбетона", "Объём бетона"),
            new Pair("concretevolume", "Объём бетона"),
            new Pair("объембетона", "Объём бетона"),
            // Масса / вес
            new Pair("масса", "Масса"),
            new Pair("weight", "Масса"),
            new Pair("mass", "Масса"),
            new Pair("netweight", "Масса"),
            new Pair("grossweight", "Масса"),
            // Геометрия
            new Pair("толщина", "Толщина"),
            new Pair("thickness", "Толщина"),
            new Pair("длина", "Длина"),
            new Pair("length", "Длина"),
            new Pair("barlength", "Длина"),
            new Pair("scheduledcutlength", "Длина"),
            new Pair("диаметр", "Диаметр"),
            new Pair("diameter", "Диаметр"),
            new Pair("nominaldiameter", "Диаметр"),
            new Pair("bardiameter", "Диаметр"),
            // Армирование / арматура
            new Pair("армирование", "Армирование"),
            new Pair("reinforcement", "Армирование"),
            new Pair("screedreinforcement", "Армирование"),
            new Pair("классарматуры", "Класс арматуры"),
            new Pair("steelgrade", "Класс арматуры"),
            new Pair("reinforcementgrade", "Класс арматуры"),
            new Pair("шагарматуры", "Шаг арматуры"),
            new Pair("barspacing", "Шаг арматуры"),
            new Pair("spacing", "Шаг арматуры"),
            new Pair("spacingpattern", "Шаг арматуры"),
            new Pair("количествостержней", "Количество стержней"),
            new Pair("barcount", "Количество стержней"),
            // Защитный слой
            new Pair("защитныйслой", "Защитный слой"),
            new Pair("concretecover", "Защитный слой"),
            new Pair("cover", "Защитный слой"),
            // Прочность
            new Pair("прочность", "Прочность"),
            new Pair("strength", "Прочность"),
            new Pair("concretestrength", "Прочность"),
            new Pair("compressivestrength", "Прочность"),
            // Огнестойкость
            new Pair("огнестойкость", "Огнестойкость"),
            new Pair("firerating", "Огнестойкость"),
            new Pair("fireresistancerating", "Огнестойкость"),
            // Несущий / наружный
            new Pair("несущий", "Несущий"),
            new Pair("loadbearing", "Несущий"),
            new Pair("наружный", "Наружный"),
            new Pair("isexternal", "Наружный"),
            // Производитель / обозначение / стандарт
            new Pair("производитель", "Производитель"),
            new Pair("manufacturer", "Производитель"),
            new Pair("марка", "Марка"),
            new Pair("mark", "Марка"),
            new Pair("reference", "Марка"),
            new Pair("стандарт", "Стандарт"),
            new Pair("standard", "Стандарт"),
            new Pair("гост", "Стандарт"),
            // Отделка / профиль / физсвойства
            new Pair("отделка", "Отделка"),
            new Pair("finish", "Отделка"),
            new Pair("профиль", "Профиль"),
            new Pair("profile", "Профиль"),
            new Pair("теплопроводность", "Теплопроводность"),
            new Pair("thermalconductivity", "Теплопроводность"),
            new Pair("плотность", "Плотность"),
            new Pair("massdensity", "Плотность"),
            new Pair("density", "Плотность"),
            // Расход воздуха / мощность
            new Pair("расходвоздуха", "Расход воздуха"),
            new Pair("designairflowm3h", "Расход воздуха"),
            new Pair("мощность", "Мощность"),
            new Pair("nominalpowerw", "Мощность"),
            // Монтаж
            new Pair("монтаж", "Монтаж"),
            new Pair("mounting", "Монтаж")
    });

    /** Ключи пути, ветви под которыми не обходятся. */
    @SuppressWarnings("unchecked")
    public static final Set<String> SKIP_KEYS = (Set<String>) SetsKt.setOf(new String[]{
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
        // A null node yields an empty map rather than a fresh LinkedHashMap.
        if (node == null) return MapsKt.emptyMap();
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        // A shared counter object lets every recursive call, on every root, increment the same
        // budget; it starts at zero.
        Ref.IntRef budget = new Ref.IntRef();
        for (String root : PROPERTY_ROOTS) {
            Object rootValue = node.opt(root);
            // Each root starts with an empty path at depth 0; a root absent from the node comes
            // back from opt as null and still uses one unit of budget.
            walkProperties(budget, out, rootValue, CollectionsKt.emptyList(), 0);
        }
        return out;
    }

    // Рекурсивный обход с ограничением глубины, числа посещений и размера результата.
    public static final void walkProperties(
            Ref.IntRef budget,
            LinkedHashMap<String, String> out,
            Object value,
            List<String> path,
            int depth
    ) {
        // Depth counts levels below the root, so with root at 0, group at 1 and property at 2,
        // anything deeper than 6 is ignored.
        if (depth > 6) return;
        // The post-increment compares the old count, so exactly 1024 calls get past this check and
        // every later call still bumps the counter.
        if (budget.element++ >= MAX_PROPERTY_VISIT_COUNT) return;
        if (out.size() >= 48) return;
        if (value == null || value.equals(JSONObject.NULL)) return;
        // The whole path is rechecked on each call, so a skip key at any level above cuts off the
        // branch; normalizing means a key such as "BIM_Visibility" matches "bimvisibility".
        for (String key : path) {
            if (SKIP_KEYS.contains(normalizeKey(key))) return;
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            // Свойство в виде объекта со значением и единицей измерения:
            // { "Площадь": { "value": 12.5, "unit": "m²" } }
            if (obj.has("value")) {
                String leafKey = (String) CollectionsKt.lastOrNull(path);
                if (leafKey != null && PROPERTY_LABELS.containsKey(normalizeKey(leafKey))) {
                    String unit = StringsKt.trim(obj.optString("unit", "")).toString();
                    Object rawVal = obj.opt("value");
                    String valStr = rawVal != null ? rawVal.toString() : null;
                    String merged = null;
                    if (valStr != null) {
                        merged = StringsKt.isBlank(unit) ? valStr : valStr + " " + unit;
                    }
                    // The merged text re-enters with the same path, so it goes through the scalar
                    // branch under the parent key, e.g. {"value":12.5,"unit":"m²"} becomes "12.5
                    // m²"; a null merge ends at the null check.
                    walkProperties(budget, out, merged, path, depth + 1);
                    return;
                }
            }
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                // Checking the caps before each key stops the loop early instead of making calls
                // that would only return.
                if (budget.element >= MAX_PROPERTY_VISIT_COUNT || out.size() >= 48) break;
                String key = it.next();
                Object childValue = obj.opt(key);
                // Each child gets its own copy of the path, so siblings never see each other's
                // keys and the caller's list is never changed.
                ArrayList<String> childPath = new ArrayList<>(path.size() + 1);
                childPath.addAll(path);
                childPath.add(key);
                walkProperties(budget, out, childValue, childPath, depth + 1);
            }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            // At most the first 32 elements are visited, and they keep the array's own path, so
            // for "Толщина": [200, 250] both map to the same label and only 200 is kept.
            int max = Math.min(arr.length(), 32);
            for (int i = 0; i < max; i++) {
                walkProperties(budget, out, arr.opt(i), path, depth + 1);
            }
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            String leafKey = (String) CollectionsKt.lastOrNull(path);
            if (leafKey == null) return;
            // Only the first exact, unnormalized "Материалы" entry is used.
            int materialsIndex = -1;
            for (int i = 0; i < path.size(); i++) {
                if (Objects.equals(path.get(i), "Материалы")) {
                    materialsIndex = i;
                    break;
                }
            }
            String label = PROPERTY_LABELS.get(normalizeKey(leafKey));
            if (label == null) {
                // CATEGORY_NAMES is matched case-sensitively against the raw key, and the key
                // itself becomes the label.
                if (materialsIndex >= 0 && CATEGORY_NAMES.contains(leafKey)) {
                    label = leafKey;
                }
                if (label == null) return;
            }
            // Booleans become "Да"/"Нет"; everything else is trimmed string form.
            String rawValue = value.equals(Boolean.TRUE) ? "Да"
                    : value.equals(Boolean.FALSE) ? "Нет"
                    : StringsKt.trim(value.toString()).toString();
            // Blank text and NaN or infinite numbers are dropped.
            if (StringsKt.isBlank(rawValue)
                    || (value instanceof Number && !Double.isFinite(((Number) value).doubleValue()))) {
                return;
            }
            // For the "Марка" label, a value that is entirely 6 or more digits or uppercase A–F is
            // rejected, as is one containing 3 or more lowercase Latin letters followed by "-" or
            // "/". For example "1A2B3C" and "abc-12" are rejected, while "К-1" is kept.
            if (Objects.equals(label, "Марка")) {
                if (Pattern.compile("[0-9A-F]{6,}").matcher(rawValue).matches()) return;
                if (Pattern.compile("[a-z]{3,}[-/]").matcher(rawValue).find()) return;
            }
            // A material name prefixes the label only when at least two keys follow "Материалы".
            // For example [Материалы, Бетон, Плотность] gives "Бетон · Плотность", while
            // [Материалы, Плотность] gives just "Плотность", so values of different materials land
            // under distinct keys.
            String categoryContext = materialsIndex >= 0 && path.size() > materialsIndex + 2
                    ? (path.get(materialsIndex + 1) + " · " + label)
                    : label;
            // This check runs on the key text, not on the value.
            if (!PropertyValueFormatter.isMeaningfulValue(categoryContext)) return;
            // A null from selectValue means nothing is stored for this leaf.
            String safeValue = PropertyValueFormatter.selectValue(label, rawValue);
            if (safeValue != null) {
                // Keys are truncated to 160 characters, so two long contexts sharing a prefix
                // collapse into one key.
                String finalKey = StringsKt.take(categoryContext, MAX_PROPERTY_VALUE_LENGTH);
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
        // org.json's optString returns an empty string for an absent key, which the blank check
        // below treats like no explicit name.
        String explicitName = meshInfo != null ? meshInfo.optString("materialName") : null;
        if (explicitName != null && !StringsKt.isBlank(explicitName)) {
            return PropertyValueFormatter.filterValidValues(explicitName);
        }
        // A null mesh or a missing field both count as version 0.
        int ifcVersion = meshInfo != null ? meshInfo.optInt("ifcMetadataVersion", 0) : 0;
        // From version 2 on, the geometry name is never used as a fallback.
        if (ifcVersion >= 2) return "";
        // The prefix match is case-sensitive, because ignoreCase is false.
        boolean isTechnical = geometryName != null
                && (StringsKt.startsWith(geometryName, "IfcSurfaceStyleShading", false)
                || StringsKt.startsWith(geometryName, "IfcSurfaceStyleRendering", false));
        // Technical or null geometry names are turned into an empty string before filtering.
        return PropertyValueFormatter.filterValidValues(isTechnical || geometryName == null ? "" : geometryName);
    }

    /** Нормализует ключ: нижний регистр, только буквы/цифры. */
    public static String normalizeKey(String key) {
        // Locale.ROOT keeps lowercasing independent of the device's default locale.
        String lower = key.toLowerCase(Locale.ROOT);
        // Latin letters, Cyrillic а–я, ё and digits are kept, and spaces, underscores and
        // punctuation are stripped, e.g. "Net Area" becomes "netarea". Because ё is kept distinct
        // from е, the catalog lists both "объём" and "объем".
        return Pattern.compile("[^a-zа-яё0-9]").matcher(lower).replaceAll("");
    }

    /**
     * Имена свойств, которые принимаются без каталога [PROPERTY_LABELS],
     * если путь к значению проходит через «Материалы».
     */
    @SuppressWarnings("unchecked")
    public static final Set<String> CATEGORY_NAMES = (Set<String>) SetsKt.setOf(new String[]{
            "Категория",
            "Категория слоя",
            "Профиль",
            "Доля",
            "Толщина слоя"
    });
}
