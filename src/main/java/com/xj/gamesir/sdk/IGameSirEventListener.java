package com.xj.gamesir.sdk;

/**
 * Callbacks for button, composite button and axis events from a gamepad.
 */
public abstract interface IGameSirEventListener {
  public abstract void onGamesirButtonEvent(ButtonEvent paramButtonEvent);
  
  public abstract void onGamesirCompositeButtonEvent(CompositeButtonEvent paramCompositeButtonEvent);
  
  public abstract void onGamesirAxisEvent(AxisEvent paramAxisEvent);
}
