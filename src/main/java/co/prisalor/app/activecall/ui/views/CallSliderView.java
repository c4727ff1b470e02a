/*
 * Drives an incoming call control: touching the call button starts a drag, and dragging far enough
 * right answers the call while far enough left declines it, reported once through the P2PCallSwipe
 * callback. While the drag moves, a shadow image follows the finger inside the starting area, and
 * past it the answer or decline icon is drawn pressed at double size. captureOriginalPositions
 * must run first, as it sets the origin and radius that every distance test uses. After an answer
 * or decline, further releases do nothing and the ripple animation stays hidden.
 */
package co.prisalor.app.activecall.ui.views;

import android.content.ClipData;
import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.prisalor.R;
import co.prisalor.logging.WiccaLogger;

import com.bumptech.glide.Glide;

public class CallSliderView extends RelativeLayout implements View.OnDragListener {

    /**
     * Horizontal dead zone in pixels on each side of the origin x: beyond the radius, a point
     * inside it picks neither side.
     */
    private static final int UNRESPONSIVE_LENGTH = 25;
    /**
     * Subtracted from every drag y, so positions are read above the touch point.
     */
    private static final int ON_TOUCH_LIFT = 60;
    /**
     * Passed to Vibrator.vibrate as a duration in milliseconds.
     */
    private static final int HAPTIC_FEEDBACK_LEVEL = 30;
    //Adjusts where the distance from origin should end. More positive value means the distance from the origin is less
    //on screen
    private static final int DISTANCE_ADJUSTMENT = 100;


    private Vibrator hapticFeedback;

    @InjectView(R.id.callButton)
    ImageButton callButton;

    @InjectView(R.id.receiveCall)
    ImageView receiveCallImage;

    @InjectView(R.id.hangUp)
    ImageView hangUpImage;

    @InjectView(R.id.shadowImage)
    ImageView shadowImage;

    @InjectView(R.id.callButtonBoundary)
    RelativeLayout callButtonBoundary;

    @InjectView(R.id.callButtonAnimation)
    ImageView callingAnimation;

    private int originalXCord, originalYCord, callReceiveImageX, callReceiveImageY;

    /**
     * Static, so one value is shared by all instances and the most recent captureOriginalPositions
     * call sets it. It is compared with distanceFromOrigin as a radius and stays 0 until captured.
     */
    private static double DRAG_AREA_DIAMETER;
    private boolean enableShadow = false;
    private int iconOriginalSize, iconOnSwipeSize;

    private P2PCallSwipe p2PCallSwipe;

    /**
     * Set once an answer or decline is reported; nothing in this class sets it back, which blocks
     * a second report.
     */
    private boolean alreadyOut = false;

    public CallSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_slider_layout, this, true);
        ButterKnife.inject(this);

        hapticFeedback = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Drag events come from the boundary layout, so their x and y are in its coordinates.
        callButtonBoundary.setOnDragListener(this);
        iconOriginalSize = receiveCallImage.getLayoutParams().height;
        // The pressed icon is twice the laid-out height; for example, 48 becomes 96.
        iconOnSwipeSize = iconOriginalSize * 2;;

        Glide.with(context).load(R.drawable.ripples_animation).asGif().into(callingAnimation);

        callButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onCallButtonTouch(v, event);
            }
        });

    }

    private boolean onCallButtonTouch(View view, MotionEvent motionEvent) {
        // The clip data is empty and the shadow builder has no view, so the visible marker during
        // the drag is shadowImage, placed by showShadowAt.
        ClipData clipData = ClipData.newPlainText("", "");
        DragShadowBuilder dragShadowBuilder = new DragShadowBuilder();

        receiveCallImage.setImageResource(R.drawable.icon_call);
        hangUpImage.setImageResource(R.drawable.icon_cancelcall);
        resetIconSizes();
        callingAnimation.setVisibility(View.INVISIBLE);
        showSwipeIcons();

        enableShadow = true;
        hapticFeedback.vibrate(HAPTIC_FEEDBACK_LEVEL);
        showShadowAt(originalXCord, originalYCord);

        view.startDrag(clipData, dragShadowBuilder, null, 0);
        return false;
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        int x, y;
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                showSwipeIcons();
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Clearing enableShadow before the fall-through stops the end position from moving
                // the shadow again.
                enableShadow = false;
                shadowImage.setVisibility(View.GONE);
                showCallButton();
                if(!alreadyOut){
                    callingAnimation.setVisibility(View.VISIBLE);
                }
                // falls through: icons are updated for the end position as well
            case DragEvent.ACTION_DRAG_LOCATION:
                x = (int) dragEvent.getX();
                y = (int) dragEvent.getY() - ON_TOUCH_LIFT;
                // Points at or left of x 0, or at or above y 0 after the lift, are ignored.
                if (x > 0 && y > 0) {

                    if (enableShadow) {
                        showShadowAt(x, y);
                    }

                    if (distanceFromOrigin(x, y) > DRAG_AREA_DIAMETER) {
                        shadowImage.setVisibility(View.INVISIBLE);

                        // With origin x 200, x 230 enlarges the receive icon, 170 enlarges the
                        // hang-up icon, and 180 changes neither.
                        if (x > originalXCord + UNRESPONSIVE_LENGTH) {
                            enlargeReceiveIcon();
                        } else if (x < originalXCord - UNRESPONSIVE_LENGTH) {
                            enlargeHangUpIcon();
                        }
                    } else {
                        // Inside the radius, both icons go back to their normal drawables and
                        // sizes.
                        receiveCallImage.setImageResource(R.drawable.icon_call);
                        hangUpImage.setImageResource(R.drawable.icon_cancelcall);
                        resetIconSizes();
                    }
                }
                break;
            case DragEvent.ACTION_DROP:
                x = (int) dragEvent.getX();
                y = (int) dragEvent.getY() - ON_TOUCH_LIFT;
                if (x > 0 && y > 0) {
                    handleDragRelease(x, y);
                }
            default:
                break;
        }
        // Returning true keeps this listener receiving the rest of the drag's events.
        return true;
    }

    public void setP2PCallSwipe(P2PCallSwipe p2PCallAction) {
        p2PCallSwipe = p2PCallAction;
    }

    private void showCallButton() {
        hangUpImage.setVisibility(View.INVISIBLE);
        receiveCallImage.setVisibility(View.INVISIBLE);
        callButton.setVisibility(View.VISIBLE);
    }

    private void showSwipeIcons() {
        hangUpImage.setVisibility(View.VISIBLE);
        receiveCallImage.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.INVISIBLE);
    }

    private void showShadowAt(float x, float y) {
        shadowImage.setX(x);
        shadowImage.setY(y);
        shadowImage.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only beyond the radius, and only on the first qualifying release. For example, with
     * origin (200, 400), radius 150 and a release at (380, 400), the distance 180 exceeds 150 and
     * 380 exceeds 225, so the call is answered. A release in the dead zone reports nothing and
     * brings the ripple back.
     */
    private void handleDragRelease(int x, int y) {
        if (distanceFromOrigin(x, y) > DRAG_AREA_DIAMETER) {
            showCallButton();

            if (x > originalXCord + UNRESPONSIVE_LENGTH) {
                callingAnimation.setVisibility(View.INVISIBLE);
                if (!alreadyOut) {
                    hapticFeedback.vibrate(HAPTIC_FEEDBACK_LEVEL);
                    alreadyOut = true;
                    WiccaLogger.info("View" , "Accepting call");
                    // Without a callback, the release still sets alreadyOut, so later releases
                    // report nothing even if a callback is set afterwards.
                    if(p2PCallSwipe != null){
                        p2PCallSwipe.onSwipeAnswer();
                    }
                }
            } else if (x < originalXCord - UNRESPONSIVE_LENGTH) {
                callingAnimation.setVisibility(View.INVISIBLE);
                if (!alreadyOut) {
                    hapticFeedback.vibrate(HAPTIC_FEEDBACK_LEVEL);
                    alreadyOut = true;
                    WiccaLogger.info("View" , "Rejecting call");
                    if(p2PCallSwipe != null){
                        p2PCallSwipe.onSwipeDecline();
                    }
                }
            }
            if(!alreadyOut){
                callingAnimation.setVisibility(View.VISIBLE);
            }

        }
    }


    /**
     * Resets both icons first so the hang-up icon shrinks back if the drag crossed sides, then
     * doubles the receive icon.
     */
    private void enlargeReceiveIcon() {
        receiveCallImage.setImageResource(R.drawable.icon_call_pressed);
        shadowImage.setVisibility(View.INVISIBLE);
        hangUpImage.setImageResource(R.drawable.icon_cancelcall);
        resetIconSizes();
        receiveCallImage.getLayoutParams().height = iconOnSwipeSize;
        receiveCallImage.getLayoutParams().width = iconOnSwipeSize;

    }

    private void enlargeHangUpIcon() {
        hangUpImage.setImageResource(R.drawable.icon_cancelcall_pressed);
        receiveCallImage.setImageResource(R.drawable.icon_call);
        shadowImage.setVisibility(View.INVISIBLE);
        resetIconSizes();
        hangUpImage.getLayoutParams().height = iconOnSwipeSize;
        hangUpImage.getLayoutParams().width = iconOnSwipeSize;
    }

    private void resetIconSizes() {
        receiveCallImage.getLayoutParams().height = iconOriginalSize;
        receiveCallImage.getLayoutParams().width = iconOriginalSize;

        hangUpImage.getLayoutParams().height = iconOriginalSize;
        hangUpImage.getLayoutParams().width = iconOriginalSize;
    }

    /**
     * Euclidean distance from the origin: origin (200, 400) to (350, 480) gives sqrt(150² + 80²) =
     * 170.
     */
    private double distanceFromOrigin(int x, int y) {
        int xDiff = originalXCord - x;
        int yDiff = originalYCord - y;
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    /**
     * xPos and yPos are subtracted from the screen positions; DRAG_AREA_DIAMETER becomes the
     * distance to the receive icon less 100, e.g. 250 gives 150.
     */
    public void captureOriginalPositions(int xPos, int yPos) {
        // Positions come from getLocationOnScreen and are the views' top-left corners, so the
        // origin is the call button's corner, not its center. Call this after layout so the
        // positions are real.
        int res[] = new int[2];
        callButton.getLocationOnScreen(res);
        originalXCord = res[0] - xPos;
        originalYCord = res[1] - yPos;

        receiveCallImage.getLocationOnScreen(res);
        callReceiveImageX = res[0] - xPos;
        callReceiveImageY = res[1] - yPos;

        DRAG_AREA_DIAMETER = distanceFromOrigin(callReceiveImageX, callReceiveImageY) - DISTANCE_ADJUSTMENT;
    }
}
