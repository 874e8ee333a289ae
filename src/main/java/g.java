public class g {
    static int[] b, c, h, i, j, f, d, k, l, e;
}
