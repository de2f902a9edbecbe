package ph.com.telvanix.smac.accounts.ui.card;

/**
 * Receives the actions chosen in the points dialog.
 */
public interface PointsDialogListener {

  /**
   * User picked transferring more points.
   */
  void onTransferMorePoints();

  /**
   * User picked returning to profile.
   */
  void onReturnToProfile();

}
