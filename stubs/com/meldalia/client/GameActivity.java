// Stand-in for the game's own activity, which runs the native engine from libgame.so; the engine is
// not part of this source. StartActivity only starts it.
package com.meldalia.client;

import android.app.Activity;

public class GameActivity extends Activity
{
}
