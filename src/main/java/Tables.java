/** Tables of the targets, locations and extras. */
public class Tables {
    /** Medals that make target kind n appear. */
    public static int[] targetMedals = {0, 0, 1, 3, 6, 9, 13, 18, 23, 30};
    /** Group of target kind n: 0 small, 1 middle, 2 big. */
    public static int[] targetGroups = {0, 0, 0, 1, 1, 1, 2, 2, 2, 2};
    /** Name text of target kind n. */
    public static int[] targetNames = {82, 83, 84, 85, 86, 87, 88, 89, 90, 91};
    /** Description text of target kind n. */
    public static int[] targetTexts = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109};
    /** Icon of target kind n. */
    public static int[] targetIcons = {131150, 131151, 131152, 131153, 131154, 131155, 131156, 131157, 131158, 131159};
    /** Medals that open locations 1..5. */
    public static int[] locationMedals = {0, 3, 8, 15, 24};
    /** Medals that unlock an extra. */
    public static int[] extraMedals = {4, 12, 20, 35};
    /** Text of an extra. */
    public static int[] extraTexts = {110, 111, 112, 113};
    /** Picture of an extra. */
    public static int[] extraPictures = {393280, 393281, 393282, 393283};
    /** One value per group. */
    public static int[] groupMedals = {5, 16, 27};
}
