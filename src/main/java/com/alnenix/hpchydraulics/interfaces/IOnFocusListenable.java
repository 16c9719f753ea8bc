/*
 * Callback contract for a window gaining or losing focus.
 */
package com.alnenix.hpchydraulics.interfaces;

public interface IOnFocusListenable
{
	public abstract  void onWindowFocusChanged(boolean hasFocus);
}
