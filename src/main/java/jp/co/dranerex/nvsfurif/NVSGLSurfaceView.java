/*
 * Hosts the OpenGL view, creating and attaching its renderer in the constructor, and turns Android
 * touch input into calls to two native methods that report a current and a previous position for
 * each pointer. onTouchEvent picks one of four translations by the value of
 * Reflect.getMultitouchType(): plain single touch, tracked multi-touch, a pinch synthesized from
 * the touch size, or a pinch rebuilt from the finger spread. Only pointer ids 0 and 1 are tracked.
 * Their last positions live in mPreviousX and mPreviousY, which the branches read for the previous
 * position and then overwrite, so events must reach the same instance in order.
 */
package jp.co.dranerex.nvsfurif;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.FloatMath;
import android.view.MotionEvent;

class NVSGLSurfaceView extends GLSurfaceView
{
	public NVSRenderer mRenderer;

	public NVSGLSurfaceView(Context context)
	{
		super(context);
		mRenderer = new NVSRenderer(context);

		// Requests an RGB565 surface with no alpha, depth or stencil buffer; GLSurfaceView accepts
		// a config chooser only before setRenderer is called.
		setEGLConfigChooser(5, 6, 5, 0, 0, 0);
		setRenderer(mRenderer);
		// Keeps the display awake while this view is shown.
		setKeepScreenOn(true);
	}

	/**
	 * Always returns true, so this view consumes every touch stream; a mode value outside 0 to 3
	 * matches no case and the event is dropped.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		float x, y, s;
		int action;
		int index, pid;
		
		int cx0, cy0, cx1, cy1;
		int px0, py0, px1, py1;
		// touch types passed to native: 0 = down, 1 = move, 2 = up, 4 = two-pointer move
		switch (Reflect.getMultitouchType()) {
		case 0: // single touch
			{
				x = e.getX();
				y = e.getY();

				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new press reports the same point as current and previous, so native code
					// sees a zero delta.
					setTouchWork(0, 0, (int)x, (int)y, (int)x, (int)y);
					mPreviousX[0] = x;
					mPreviousY[0] = y;
					break;
				case MotionEvent.ACTION_UP:
					// Release reports the last stored point as previous; the history is not
					// updated here, and the next ACTION_DOWN reseeds it.
					setTouchWork(0, 2, (int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
					break;
				case MotionEvent.ACTION_MOVE:
					setTouchWork(0, 1, (int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
					mPreviousX[0] = x;
					mPreviousY[0] = y;
					break;
				}
				break;
			}
		case 1: // multi-touch
			{
				action = e.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				{
					// Pointer index taken from the action bits; with a single pointer on
					// ACTION_DOWN and ACTION_UP this is index 0.
					index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					pid = Reflect.getPointerId(e, index);	
					// Ids 0 and 1 are the only slots in the two-element history arrays, so higher
					// ids are ignored to stay in bounds.
					if(pid < 2) {
						x = Reflect.getX(e, index);
						y = Reflect.getY(e, index);
						setTouchWork(0, 0, (int)x, (int)y, (int)x, (int)y);
						mPreviousX[pid] = x;
						mPreviousY[pid] = y;
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					pid = Reflect.getPointerId(e, index);	
					if(pid < 2) {
						x = Reflect.getX(e, index);
						y = Reflect.getY(e, index);
						setTouchWork(0, 2, (int)x, (int)y, (int)mPreviousX[pid], (int)mPreviousY[pid]);
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					// pid holds the pointer count here and is reused as a pointer id in the
					// one-pointer branch.
					pid = Reflect.getPointerCount(e);
					/* 1 pointer */
					if(pid == 1) {
						index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
						pid = Reflect.getPointerId(e, index);	
						if(pid < 2) {
							x = Reflect.getX(e, index);
							y = Reflect.getY(e, index);

							// Count 1 marks a one-finger move in multi-touch mode, where single
							// touch mode sends count 0.
							setTouchWork(1, 1, (int)x, (int)y, (int)mPreviousX[pid], (int)mPreviousY[pid]);
							mPreviousX[pid] = x;
							mPreviousY[pid] = y;
						}			
						break;
					}
					/* two pointer */
					px0 = px1 = 0;
					py0 = py1 = 0;
					cx0 = cy0 = 0;
					cx1 = cy1 = 0;
					// Walks every pointer but keeps ids 0 and 1 only; a slot whose id is absent
					// from this event keeps the zeros set above.
					for(int i=0; i<pid; i++){
						int id = Reflect.getPointerId(e, i);	
						/* only the first two pointers */
						if(id < 2){
							x = Reflect.getX(e, i);
							y = Reflect.getY(e, i);

							if(id == 0){
								cx0 = (int)x;
								cy0 = (int)y;
								px0 = (int)mPreviousX[id];
								py0 = (int)mPreviousY[id];
							}else{
								cx1 = (int) x;
								cy1 = (int) y;
								px1 = (int)mPreviousX[id];
								py1 = (int)mPreviousY[id];
							}
							mPreviousX[id] = x; 
							mPreviousY[id] = y; 
						}
					}
					// The count sent is the raw pointer count, which can exceed 2 when extra
					// fingers are down, even though only two positions are passed.
					setTouchWork2(pid, 4, 
							cx0, cy0, px0, py0,
							cx1, cy1, px1, py1);
					break;
				}
				// After masking, ACTION_POINTER_1_DOWN equals ACTION_POINTER_DOWN, so this catches
				// any extra finger; it only seeds the history, and the first two-pointer move
				// supplies the delta.
				case MotionEvent.ACTION_POINTER_1_DOWN:
				{
					index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					pid = Reflect.getPointerId(e, index);	
					if(pid < 2) {
						x = Reflect.getX(e, index);
						y = Reflect.getY(e, index);
						mPreviousX[pid] = x;
						mPreviousY[pid] = y;
					}	
					break;
				}
				// Lifting a secondary finger reports an up with count 1, which tells it apart from
				// the final ACTION_UP sent with count 0.
				case MotionEvent.ACTION_POINTER_1_UP:	
				{	
					index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					pid = Reflect.getPointerId(e, index);	
					if(pid < 2) {
						x = Reflect.getX(e, index);
						y = Reflect.getY(e, index);
						setTouchWork(1, 2, (int)x, (int)y, (int)mPreviousX[pid], (int)mPreviousY[pid]);
					}	
					break;
				}
				}
				break;
			}
		case 2: // pinch emulated from the touch size
			{
				x = e.getX();
				y = e.getY();
				s = e.getSize();

				// mSize is updated before the action switch, so the move branch below already sees
				// the new size.
				if(mSize != s){
					// When the size falls back to 0 the pinch ends: pointer 0 restarts at the
					// touch point, pointer 1 is cleared to (0,0) as a marker, and an up with count
					// 1 closes the pinch.
					if(s == 0.0f){
						mPreviousX[0] = x;
						mPreviousY[0] = y;
						mPreviousX[1] = 0;
						mPreviousY[1] = 0;

						setTouchWork(1, 2, (int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
					}
					mSize = s;
				}

				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setTouchWork(0, 0, (int)x, (int)y, (int)x, (int)y);
					mPreviousX[0] = x;
					mPreviousY[0] = y;
					break;
				case MotionEvent.ACTION_UP:
					setTouchWork(0, 2, (int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
					break;
				case MotionEvent.ACTION_MOVE:
					if(mSize != 0.0f){
						// two virtual pointers spread around a fixed center by the touch size
						// For example, size 0.5 gives rx 213 and ry 120, so the points are
						// (214,120) and (640,360).
						int rx = (int) (427.0f * s);
						int ry = (int) (240.0f * s);
						cx0 = 427 - rx; 
						cy0 = 240 - ry; 
						cx1 = 427 + rx; 
						cy1 = 240 + ry; 
						// A previous pointer 1 at (0,0) means a new pinch, so the history is
						// seeded with the current points and the first two-pointer move has a zero
						// delta.
						if((mPreviousX[1] == 0.0f) && (mPreviousY[1] == 0.0f)){
							mPreviousX[0] = cx0;
							mPreviousY[0] = cy0;
							mPreviousX[1] = cx1;
							mPreviousY[1] = cy1;
						}
						setTouchWork2(2, 4,
								cx0, cy0, (int)mPreviousX[0], (int)mPreviousY[0],
								cx1, cy1, (int)mPreviousX[1], (int)mPreviousY[1]);
						// Storing the synthesized points, not the real touch, keeps the next
						// frame's delta in the same virtual space.
						mPreviousX[0] = cx0;
						mPreviousY[0] = cy0;
						mPreviousX[1] = cx1;
						mPreviousY[1] = cy1;
					}else{
						// Size 0 means an ordinary one-finger drag, reported as in single touch
						// mode.
						setTouchWork(0, 1, (int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
						mPreviousX[0] = x;
						mPreviousY[0] = y;
					}
					break;
				}
				break;
			}
		case 3: // multi-touch, pinch mapped to points around a fixed center
			{
				action = e.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				{
					index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					pid = Reflect.getPointerId(e, index);	
					if(pid < 2) {
						x = Reflect.getX(e, index);
						y = Reflect.getY(e, index);
						setTouchWork(0, 0, (int)x, (int)y, (int)x, (int)y);
						mPreviousX[pid] = x;
						mPreviousY[pid] = y;
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					pid = Reflect.getPointerId(e, index);	
					if(pid < 2) {
						x = Reflect.getX(e, index);
						y = Reflect.getY(e, index);
						setTouchWork(0, 2, (int)x, (int)y, (int)mPreviousX[pid], (int)mPreviousY[pid]);
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					pid = Reflect.getPointerCount(e);
					/* 1 pointer */
					if(pid == 1) {
						index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
						pid = Reflect.getPointerId(e, index);	
						if(pid < 2) {
							x = Reflect.getX(e, index);
							y = Reflect.getY(e, index);

							setTouchWork(1, 1, (int)x, (int)y, (int)mPreviousX[pid], (int)mPreviousY[pid]);
							mPreviousX[pid] = x;
							mPreviousY[pid] = y;
						}
						break;	
					}
					/* two pointer */
					float x0 = 0, y0 = 0;
					float x1 = 0, y1 = 0;
					px0 = px1 = py0 = py1 = 0;
					for(int i=0; i<pid; i++){
						int id = Reflect.getPointerId(e, i);	
						/* only the first two pointers */
						if(id < 2) {
							x = Reflect.getX(e, i);
							y = Reflect.getY(e, i);
							if(id == 0){
								x0 = x;
								y0 = y;
								px0 = (int)mPreviousX[id];
								py0 = (int)mPreviousY[id];
							}else{
								x1 = x;
								y1 = y;
								px1 = (int)mPreviousX[id];
								py1 = (int)mPreviousY[id];
							}
							mPreviousX[id] = x; 
							mPreviousY[id] = y; 
						}
					}

					// Only the finger spread is kept: half the distance between the two pointers
					// becomes r, and both points are placed on a diagonal around the fixed center
					// (240,427). For example, fingers at (100,200) and (400,600) are 500 apart, so
					// r is 250 and the points become (-10,177) and (490,677).
					float mx = x0 - x1;
					float my = y0 - y1;

					int r = (int) (FloatMath.sqrt(mx * mx + my * my) / 2);

					cx0 = 240 - r; 
					cy0 = 427 - r; 
					cx1 = 240 + r; 
					cy1 = 427 + r; 

					// The same mapping is applied to the previous positions, so native code sees
					// only the change in spread; these use the integer-truncated history values.
					mx = px0 - px1;
					my = py0 - py1;
					r = (int) (FloatMath.sqrt(mx * mx + my * my) / 2);
					px0 = 240 - r; 
					py0 = 427 - r; 
					px1 = 240 + r; 
					py1 = 427 + r;

					setTouchWork2(2, 4,
							cx0, cy0, px0, py0,
							cx1, cy1, px1, py1);
					break;
				}
				// As in mode 1, records where the extra finger landed without notifying native
				// code.
				case MotionEvent.ACTION_POINTER_1_DOWN:
				{

					index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					pid = Reflect.getPointerId(e, index);	
					if(pid < 2) {

						x = Reflect.getX(e, index);
						y = Reflect.getY(e, index);
						mPreviousX[pid] = x;
						mPreviousY[pid] = y;
					}
					break;
				}
				case MotionEvent.ACTION_POINTER_1_UP:
				{
					index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					pid = Reflect.getPointerId(e, index);	
					if(pid < 2) {
						x = Reflect.getX(e, index);
						y = Reflect.getY(e, index);
						setTouchWork(1, 2, (int)x, (int)y, (int)mPreviousX[pid], (int)mPreviousY[pid]);
					}
					break;
				}
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Last reported position of pointer ids 0 and 1, indexed by id and shared by all four modes.
	 */
	private float[] mPreviousX = new float[2];
	private float[] mPreviousY = new float[2];
	/**
	 * Last touch size seen in mode 2; a nonzero value means a synthesized pinch is active.
	 */
	private float mSize = 0;

	public static native void nativeDone();
	/**
	 * Called by the renderer each time its surface is created.
	 */
	public static native void setTouchResume();
	/**
	 * count and type select the gesture; cx and cy give the current point, and px and py the
	 * previous one.
	 */
	public static native void setTouchWork(int count, int type, int cx, int cy, int px, int py);
	/**
	 * Two-pointer form, carrying the current and previous point for each of the first two
	 * pointers.
	 */
	public static native void setTouchWork2(int count, int type, int cx0, int cy0, int px0, int py0, int cx1, int cy1, int px1, int py1);
}
