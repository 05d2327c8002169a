/*
 * Holds three constant int arrays, each sorted in ascending order, whose positions identify their
 * elements. The class declares no methods and, being abstract, cannot be instantiated. As public
 * final arrays, their contents can still be changed by any caller.
 */
package app.ui.styles;

public abstract class StyleableIds {
    public static final int[] firstAttrIds = {
            16843173,
            16843551,
            16844359,
            2130968617,
            2130968739
    };

    public static final int[] secondAttrIds = {
            2130968710,
            2130968711,
            2130968712,
            2130968713,
            2130968714,
            2130968715,
            2130968716,
            2130968717
    };

    public static final int[] thirdAttrIds = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968708,
            2130968718,
            2130968719,
            2130968720,
            2130968861
    };
}
