/*
 * Empty subclass of the Android Browser Helper launcher; MainActivity starts it once launching is
 * allowed.
 */
package app.torsarix.bot;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public final class GuildActivity extends LauncherActivity {}
