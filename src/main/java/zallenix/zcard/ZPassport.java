/*
 * Wraps a native passport detector. The constructor gets a native handle, and the crop-size
 * getters pass it back to native code. Every native method except ncreatePassport takes that
 * handle first, so the detector's shared state lives on the native side rather than in Java
 * fields.
 */
package zallenix.zcard;

public class ZPassport {
    /**
     * Stays zero until the constructor stores the value returned by ncreatePassport.
     */
    private long handle = 0;
    static
    {
        try {
            // cvlibbase is loaded before zpassport, and a failure on it skips the second load. A
            // failure is only logged, so the class still initializes and the first native call
            // then throws UnsatisfiedLinkError.
            System.loadLibrary("cvlibbase");
            System.loadLibrary("zpassport");
        } catch (UnsatisfiedLinkError e) {
        	com.norrilin.mobilesdk.util.Utils.appendLog("ZPassport","ZPassport: " + e);
        }
    }
    
    public ZPassport()
    {
        // Each instance gets its own handle, so two instances hold separate native state.
        handle = ncreatePassport();
    }
    
    public int getCropWidth()
    {
        return ngetCropWidth( handle );
    }
    
    public int getCropHeight()
    {
        return ngetCropHeight( handle );
    }
    
    //for native as follows
    
    protected native long ncreatePassport();
    protected native void ndestroyPassport(long handle);
    protected native boolean ninitPassport( long handle, int format, int widthStep, double scale, int channels);
    protected native boolean nflagInitPassport( long handle );
    protected native void ngetSearchRegionPassport(long handle, long pIpl);
    protected native void ngetMRZRegionPassport(long handle, long pIpl);
    protected native boolean ndetectPassport( long handle, byte[] data );
    protected native boolean nisTouchedLeftPassport( long handle);
    protected native boolean nisTouchedRightPassport( long handle);
    protected native boolean nisTouchedUpPassport( long handle);
    protected native boolean nisTouchedDownPassport( long handle);
    protected native boolean nisUsefulPassport( long handle);
    protected native int[] ncropPassport(long handle, byte[] data, int code);
    protected native int ngetCropWidth( long handle);
    protected native int ngetCropHeight( long handle);
}
