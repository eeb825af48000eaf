/*
 * Static int tables, filled once at class load, that map position i to i + 1. threeCaseMap covers
 * three positions, and fourCaseMap and fourCaseMapAlt cover four each. Each array is sized by the
 * length of a fresh ArrayFactory.create call. Each slot is written in its own try block that
 * catches only NoSuchFieldError.
 */
package wifi.transfer;

import util.ArrayFactory;

// Switch lookup tables indexed by ordinal.
public abstract class OrdinalMaps {
    public static final int[] threeCaseMap = new int[ArrayFactory.create(3).length];
    public static final int[] fourCaseMap;
    public static final int[] fourCaseMapAlt;

    static {
        try {
            threeCaseMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            threeCaseMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            threeCaseMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Any slot left unwritten stays 0, a value no filled slot uses.
        fourCaseMap = new int[ArrayFactory.create(4).length];
        try {
            fourCaseMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            fourCaseMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            fourCaseMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            fourCaseMap[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        fourCaseMapAlt = new int[ArrayFactory.create(4).length];
        try {
            fourCaseMapAlt[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            fourCaseMapAlt[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            fourCaseMapAlt[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            fourCaseMapAlt[3] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
