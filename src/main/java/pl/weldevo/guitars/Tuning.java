/*
 * Holds one tuning's pitches, per-string positions and name.
 */
package pl.weldevo.guitars;

class Tuning {
    private int[] pitches = null;
    private int[][] positions = null;
    public String name = null;

    /*
     * Constructor.
     */
    public Tuning(int[] p, int[][] pos, String nam) {
        // On mismatched lengths or a null name all fields stay null.
        if (p.length != pos.length) return;
        if (nam == null) return;
        pitches = p;
        positions = pos;
        name = nam;
    }

}
