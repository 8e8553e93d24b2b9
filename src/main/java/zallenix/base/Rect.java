/*
 * A mutable integer rectangle given by its left and top edges plus width and height.
 */
package zallenix.base;

public class Rect
{
    public Rect(int left,int top,int width,int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
    
    public Rect()
    {
        // Delegates to the four-argument constructor, giving an empty rectangle at the origin.
        this(0,0,0,0 );
    }
    

    public int left,top,width,height;
}
