/*
 * Handles a tap on one console tab. It recolors all five tabs so only the tapped one is
 * highlighted and shows only that tab's scroll panel. It then posts the tab's title as status and
 * records the tab as the console's selected tab.
 */
package qmsh.android.editor;

import android.view.View;

final class ConsoleTabListener implements View.OnClickListener {
	final ConsoleView console;
	final int channelCount;
	final int channel;
	final String[] titles;

	ConsoleTabListener(ConsoleView console, int channel, String[] titles) {
		this.console = console;
		// Fixed at five to match the five tabs and holders ConsoleView builds.
		this.channelCount = 5;
		this.channel = channel;
		this.titles = titles;
	}

	@Override
	public final void onClick(View view) {
		// In default pick mode a tap also plays the tactile click, unless the console is pinned.
		if (EditorState.isPickModeDefault() && !console.pinned) {
			QMSHEditor.instance.playClick();
		}

		// Size mode starts at 1, so subtracting one gives the index into the three-entry color
		// arrays; mode 2 reads entry 1.
		int mode = EditorState.getSizeMode() - 1;

		for (int i = 0; i < channelCount; ++i) {
			CenteredText tab = console.tabs[i];
			tab.setTextColor((i == channel ? ConsoleView.HIGHLIGHT_TEXT : ConsoleView.INACTIVE_TEXT)[mode]);
			tab.setBackgroundColor((i == channel ? ConsoleView.HIGHLIGHT_BG : ConsoleView.NO_BG)[mode]);
			Layouts.setVisibility(console.tabHolders[i], i == channel);
			QMSHEditor.instance.showStatus(0, titles[channel]);
		}

		console.selectedTab = channel;
	}
}
