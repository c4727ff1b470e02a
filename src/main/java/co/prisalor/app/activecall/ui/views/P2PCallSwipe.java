package co.prisalor.app.activecall.ui.views;

/**
 * Callbacks for answering or declining a call with a swipe gesture.
 */
public interface P2PCallSwipe {
    public void onSwipeAnswer();
    public void onSwipeDecline();
}
