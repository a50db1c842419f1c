/*
 * Callback contract for gamepad input, with single buttons, composite presses and axis changes
 * each arriving separately.
 */
package com.xj.gamesir.sdk;

public interface IGameSirEventListener {
  public void onGamesirButtonEvent(ButtonEvent buttonEvent);
  
  public void onGamesirCompositeButtonEvent(CompositeButtonEvent compositeButtonEvent);
  
  public void onGamesirAxisEvent(AxisEvent axisEvent);
}
