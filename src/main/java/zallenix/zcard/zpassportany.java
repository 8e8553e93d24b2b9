/*
 * Native passport detector binding without handles. Library load errors are not caught, so a
 * missing library makes class initialization fail with UnsatisfiedLinkError.
 */
package zallenix.zcard;

public class zpassportany {
    
    static
    {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("zpassportany");
    }
    
    public native void create();
    public native void release();
    public native int detect( int[] data, int width, int height, int lengthType);
    public native int detectFromFile( String filePath, int lengthType);
    public native int[] crop();
    public native int getCropWidth();
    public native int getCropHeight();
}
