/*
 * Holds one sprite's frame images, position, box size, visibility and drawing level. Each update
 * draws the current frame and advances it. hitTest compares two clips' boxes, and swapDepths
 * exchanges their levels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MovieClip {
    int _x,_y,_curfrm,_level;
    boolean _visible;

    Image[] _frames;
    int _totalframes,_xoff,_yoff,_width,_height;

    // xoff,yoff move the drawn frame and the hit box off the clip's point (_x,_y).
    public MovieClip(Image[] frames,int totalframes,boolean visible,int x,int y,int xoff,int yoff,int width,int height,int level){
	_frames=frames;
	_totalframes=totalframes;
	_visible=visible;
	_x=x;
	_y=y;
	_xoff=xoff;
	_yoff=yoff;
	_width=width;
	_height=height;
	_level=level;
    }

    // True when the two boxes, width by height about each clip's centre, overlap.
    public boolean hitTest(MovieClip mc){
	return Math.abs(_x+_xoff-mc._x-mc._xoff)*2 < _width+mc._width
	    && Math.abs(_y+_yoff-mc._y-mc._yoff)*2 < _height+mc._height;
    }

    /**
     * Only the two levels change; positions, frames and visibility stay as they were.
     */
    public void swapDepths(MovieClip mc){
	int lv=_level;
	_level=mc._level;
	mc._level=lv;
    }

    // Draws the current frame and steps on; _curfrm reads totalframes after the last frame and
    // wraps to the first on the next update.
    public void update(Graphics g){
	if(_curfrm>=_totalframes)
	    _curfrm=0;
	// _curfrm may exceed the image count when totalframes is larger, so the modulo picks an image;
	// with two images, frame 3 draws image 1.
	g.drawImage(_frames[_curfrm%_frames.length],_x+_xoff,_y+_yoff,Graphics.HCENTER|Graphics.VCENTER);
	_curfrm++;
    }
}
