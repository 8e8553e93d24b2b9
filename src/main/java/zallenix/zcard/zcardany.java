/*
 * Exposes a native card detector through instance native methods that take no handle, so any state
 * between calls lives in the native library. Library load failures are logged rather than
 * rethrown.
 */
package zallenix.zcard;

public class zcardany
{
    //constructor
    public zcardany()
    {
    }
    
    static{
        try
        {
            System.loadLibrary("cvlibbase");
            // Loaded only if cvlibbase loaded first.
            System.loadLibrary("zcardany");
        }
        catch( UnsatisfiedLinkError err )
        {
        	com.norrilin.mobilesdk.util.Utils.appendLog("zcardany","zcardany : " + err  );
        }
    }
    
    //public method
    public native void create();
    public native void release();
    public native int detectBuffer( int[] data, int width, int height );
    public native int detect( String filePath );
    public native int[] crop( int code  );
    public native int getCropWidth();
    public native int getCropHeight();
}
