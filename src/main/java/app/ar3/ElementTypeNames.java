/*
 * Static lookup table from lowercase element type keys to Russian plural display names, built once
 * when the class is initialised.
 */
package app.ar3;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class ElementTypeNames {
    // Element type key to its display name.
    public static final Object elementTypes;

    static {
        // Keys are matched case-sensitively, so only lowercase keys hit. The table is many-to-one:
        // footing and foundation, rebar and reinforcingbar, pipe and pipesegment, and duct and
        // ductsegment each share a name, so a name cannot be mapped back to one key. The field is
        // typed Object, so readers must cast it to a Map.
        elementTypes = MapsKt.mapOf(new Pair[]{new Pair("wall", "Стены"), new Pair("slab", "Плиты"), new Pair("floor", "Полы"), new Pair("column", "Колонны"), new Pair("beam", "Балки"), new Pair("member", "Элементы каркаса"), new Pair("plate", "Пластины"), new Pair("footing", "Фундаменты"), new Pair("foundation", "Фундаменты"), new Pair("pile", "Сваи"), new Pair("roof", "Кровля"), new Pair("door", "Двери"), new Pair("window", "Окна"), new Pair("stair", "Лестницы"), new Pair("stairflight", "Лестничные марши"), new Pair("railing", "Ограждения"), new Pair("ramp", "Пандусы"), new Pair("covering", "Покрытия"), new Pair("reinforcingbar", "Арматура"), new Pair("rebar", "Арматура"), new Pair("reinforcingmesh", "Арматурные сетки"), new Pair("tendon", "Арматурные канаты"), new Pair("pipesegment", "Трубы"), new Pair("pipe", "Трубы"), new Pair("pipefitting", "Фасонные части труб"), new Pair("ductsegment", "Воздуховоды"), new Pair("duct", "Воздуховоды"), new Pair("ductfitting", "Фасонные части воздуховодов"), new Pair("cablecarriersegment", "Кабельные лотки"), new Pair("cablesegment", "Кабели"), new Pair("electricappliance", "Электрооборудование"), new Pair("lightfixture", "Светильники"), new Pair("airterminal", "Воздухораспределители"), new Pair("valve", "Трубопроводная арматура"), new Pair("pump", "Насосы"), new Pair("fan", "Вентиляторы"), new Pair("tank", "Ёмкости"), new Pair("sanitaryterminal", "Сантехнические приборы"), new Pair("elementassembly", "Сборки")});
    }
}
