/*
 * Builds a five-channel log console: a header row of tab labels, a weighted middle area holding
 * one scroll panel per channel, and a thin footer strip. Each channel owns a text label, and
 * logBuffers keeps that label's editable text, so the log methods append rendered HTML straight
 * into what is on screen. Tab taps go to ConsoleTabListener, which reads tabs and tabHolders and
 * writes selectedTab. The theme listener set in the constructor reads selectedTab to recolor the
 * tabs. Channel ids 1 to 5 from LogChannel map to array slots 0 to 4.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.widget.TextView;

import java.text.SimpleDateFormat;

final class ConsoleView extends Layouts {
	private Context context;
	public BuilderLinearLayout rootLayout;
	private BuilderLinearLayout headerRow;
	private FluentLayout tabBar;
	private ColorBar footerBar;
	CenteredText[] tabs;
	ScrollPanel[] tabHolders;
	private StyledLabel[] outputs;
	/**
	 * Editable text of each output label, indexed like tabs; appends land here and so show on
	 * screen at once.
	 */
	private Editable[] logBuffers;
	/**
	 * When true, tab taps play no click sound.
	 */
	boolean pinned = false;
	/**
	 * Slot 0 to 4 of the highlighted tab, written by ConsoleTabListener and read when the theme
	 * changes.
	 */
	int selectedTab = 0;

	/**
	 * Each theme color array has one entry per size mode, indexed by mode minus one.
	 */
	private static final int[] THEME_BG_DARK = new int[]{-13092808, -12040120, -3092272};
	private static final int[] THEME_PANEL = new int[]{-13619152, -11513776, -1};
	private static final int[] THEME_TEXT = new int[]{-1250068, -460552, -12566464};
	static final int[] HIGHLIGHT_BG = new int[]{-11513776, -8355712, -460552};
	static final int[] HIGHLIGHT_TEXT = new int[]{-460552, -460552, -14671840};
	static final int[] NO_BG = new int[]{0, 0, 0};
	static final int[] INACTIVE_TEXT = new int[]{-8355712, -8355712, -1};

	public static final int CHANNEL_SYSTEM = LogChannel.SYSTEM;
	public static final int CHANNEL_SCRIPT = LogChannel.SCRIPT;
	public static final int CHANNEL_KERNEL = LogChannel.KERNEL;
	public static final int CHANNEL_FILE_IO = LogChannel.FILE_IO;
	public static final int CHANNEL_ERRORS = LogChannel.ERRORS;

	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Builds the view tree once, coloring everything for the current size mode; tab 0 starts
	 * highlighted and its panel alone is visible.
	 */
	public ConsoleView(Context context) {
		this.context = context;
		int height = QMSHEditor.dpToPx(40.0F);
		int small = QMSHEditor.dpToPx(5.0F);
		int mode = EditorState.getSizeMode() - 1;
		BuilderLinearLayout root = new BuilderLinearLayout(this.context);
		root.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
		this.rootLayout = root.withPadding(0);
		this.rootLayout.setOrientation(VERTICAL);
		BuilderLinearLayout header = new BuilderLinearLayout(this.context);
		header.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, height));
		this.headerRow = header.withPadding(0);
		this.headerRow.setOrientation(HORIZONTAL);
		this.headerRow.setBackgroundColor(THEME_BG_DARK[mode]);
		FluentLayout bar = new FluentLayout(this.context);
		// Zero height with weight 1 lets this area take whatever vertical space the header and
		// footer leave.
		bar.setLayoutParams(newLinearParams(MATCH_PARENT, 0, 1.0F, 0, 0, 0, 0));
		this.tabBar = bar.withPadding(0);
		this.tabBar.setBackgroundColor(THEME_PANEL[mode]);
		ColorBar footer = new ColorBar(this.context);
		footer.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, small));
		this.footerBar = footer.clearPadding();
		this.footerBar.setBackgroundColor(THEME_BG_DARK[mode]);
		// Labels and titles pair with channel slots by index.
		String[] labels = new String[]{"System", "Script", "Kernel", "File-IO", "Errors"};
		String[] titles = new String[]{"→ System Log", "→ Script Print Log", "→ Kernel Execution Log", "→ File-IO Event Log", "→ Error Log"};
		this.tabs = new CenteredText[5];
		this.tabHolders = new ScrollPanel[5];
		this.outputs = new StyledLabel[5];
		this.logBuffers = new Editable[5];

		for (int i = 0; i < 5; ++i) {
			CenteredText tab = new CenteredText(this.context);
			tab.setLayoutParams(newLinearParams(0, MATCH_PARENT, 1.0F, 0, 0, 0, 0));
			tab = tab.clearPadding();
			tab.setText(labels[i]);
			tab = tab.withTextSize(13);
			tab.setTextColor((i == 0 ? HIGHLIGHT_TEXT : INACTIVE_TEXT)[mode]);
			tab.setBackgroundColor((i == 0 ? HIGHLIGHT_BG : NO_BG)[mode]);
			this.tabs[i] = tab;
			tab.setOnClickListener(new ConsoleTabListener(this, i, titles));

			ScrollPanel holder = new ScrollPanel(this.context);
			holder.setLayoutParams(newRelativeParams(REL_MATCH_PARENT, REL_MATCH_PARENT));
			holder = holder.setVerticalPadding(small, small);
			this.tabHolders[i] = holder;

			StyledLabel output = new StyledLabel(this.context);
			output.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
			output = output.withPadding(small * 2, small, small * 2, small);
			this.outputs[i] = output;
			output.setTextColor(THEME_TEXT[mode]);
			// Setting empty text as EDITABLE makes getText below return the Editable that later
			// appends change in place.
			output.setText(Html.fromHtml(""), TextView.BufferType.EDITABLE);
			output.withTextSize(12);
			// The Script and Errors slots use a monospace typeface.
			if (i == 1 || i == 4) {
				output.setTypeface(Typeface.MONOSPACE);
			}

			this.logBuffers[i] = (Editable) output.getText();
			this.headerRow.addView(tab);
			holder.addView(output);
			this.tabBar.addView(holder);
			setVisibility(holder, i == 0);
		}

		this.rootLayout.addView(this.headerRow);
		this.rootLayout.addView(this.tabBar);
		this.rootLayout.addView(this.footerBar);
		// Re-applies the theme colors when the theme setting changes
		EditorState.valueListenerK = new EditorState.ValueListener() {
			@Override
			public final void onValueChanged(int mode) {
				// Because the listener sits in a static field, a console built later replaces this
				// one's theme updates; mode starts at 1, hence the minus one.
				headerRow.setBackgroundColor(THEME_BG_DARK[mode - 1]);

				for (int i = 0; i < tabs.length; ++i) {
					tabs[i].setTextColor((i == selectedTab ? HIGHLIGHT_TEXT : INACTIVE_TEXT)[mode - 1]);
					tabs[i].setBackgroundColor((i == selectedTab ? HIGHLIGHT_BG : NO_BG)[mode - 1]);
				}

				for (int i = 0; i < outputs.length; ++i) {
					outputs[i].setTextColor(THEME_TEXT[mode - 1]);
				}

				tabBar.setBackgroundColor(THEME_PANEL[mode - 1]);
				footerBar.setBackgroundColor(THEME_BG_DARK[mode - 1]);
			}
		};
	}

	/**
	 * Returns the begin marker line followed directly by the end marker line; isTraceBlock gives
	 * false for it because nothing lies between them.
	 */
	public static String traceTemplate() {
		return new StringBuilder().append("#BEGIN_CONSOLE_TRACE;\n").append("#END_CONSOLE_TRACE;\n").toString();
	}

	/**
	 * Builds one HTML fragment from all lines and appends it to the channel's buffer. A gray
	 * HH:mm:ss timestamp and an arrow come once at the front, not before each line. Every line,
	 * the last included, ends in a break. For example, logKernel("a\tb") appends the timestamp,
	 * the arrow, a, four non-breaking spaces, b, and a break. Lines are parsed as HTML, so markup
	 * in them is rendered rather than shown.
	 */
	private void appendLog(int channel, boolean withTime, String... lines) {
		StringBuilder sb = new StringBuilder();
		if (withTime) {
			sb.append("<font color='#808080'>");
			sb.append(TIME_FORMAT.format(System.currentTimeMillis()));
			sb.append("</font> → ");
		}

		for (int i = 0; i < lines.length; ++i) {
			sb.append(lines[i]);
			sb.append("\n");
		}

		// Html.fromHtml collapses plain newlines and runs of whitespace, so breaks become br tags
		// and tabs become non-breaking spaces to survive rendering.
		String raw = sb.toString().replace("\n", "<br>").replace("\t", "\u00a0\u00a0\u00a0\u00a0");
		int index = -1;
		// Maps channel ids 1 to 5 onto slots 0 to 4; any other id leaves index at -1, and the text
		// is dropped without error.
		switch (channel) {
			case 1:
				index = 0;
				break;
			case 2:
				index = 1;
				break;
			case 3:
				index = 2;
				break;
			case 4:
				index = 3;
				break;
			case 5:
				index = 4;
		}

		if (index >= 0) {
			this.logBuffers[index].append(Html.fromHtml(raw));
		}
	}

	/**
	 * True only when the begin marker line comes before the end marker line with at least one
	 * character between them. For example, the begin marker, "x\n", then the end marker gives
	 * true. Only the first occurrence of each marker counts, so an end marker before the first
	 * begin marker gives false.
	 */
	public static boolean isTraceBlock(String text) {
		int start = text.indexOf("#BEGIN_CONSOLE_TRACE;\n");
		int end = text.indexOf("#END_CONSOLE_TRACE;\n");
		int length = text.length();
		String body = null;
		if (start >= 0 && start <= length && end >= 0 && end <= length && end > start) {
			body = text.substring(start + "#BEGIN_CONSOLE_TRACE;\n".length(), end);
		}

		if (body != null && body.length() != 0) {
			body.split("\n");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empties one channel and re-reads its Editable, because setText installs a new buffer and
	 * appends to the old one would no longer show. Ids outside 1 to 5 do nothing.
	 */
	public final void clearChannel(int channel) {
		int index = -1;
		switch (channel) {
			case 1:
				index = 0;
				break;
			case 2:
				index = 1;
				break;
			case 3:
				index = 2;
				break;
			case 4:
				index = 3;
				break;
			case 5:
				index = 4;
		}

		if (index < 0) {
			return;
		}

		this.outputs[index].setText("", TextView.BufferType.EDITABLE);
		this.logBuffers[index] = (Editable) this.outputs[index].getText();
	}

	/**
	 * Each channel has a timestamped append; logSystemRaw alone writes to System without the
	 * timestamp.
	 */
	public final void logSystem(String... lines) {
		appendLog(CHANNEL_SYSTEM, true, lines);
	}

	public final void logScript(String... lines) {
		appendLog(CHANNEL_SCRIPT, true, lines);
	}

	public final void logKernel(String... lines) {
		appendLog(CHANNEL_KERNEL, true, lines);
	}

	public final void logFileIo(String... lines) {
		appendLog(CHANNEL_FILE_IO, true, lines);
	}

	public final void logError(String... lines) {
		appendLog(CHANNEL_ERRORS, true, lines);
	}

	public final void logSystemRaw(String... lines) {
		appendLog(CHANNEL_SYSTEM, false, lines);
	}

	/**
	 * Channel ids start at 1, not 0; values returns a fresh copy, so callers cannot change the
	 * shared array.
	 */
	public static final class LogChannel {
		public static final int SYSTEM = 1;
		public static final int SCRIPT = 2;
		public static final int KERNEL = 3;
		public static final int FILE_IO = 4;
		public static final int ERRORS = 5;
		private static final int[] CHANNEL_IDS = new int[]{SYSTEM, SCRIPT, KERNEL, FILE_IO, ERRORS};

		public static int[] values() {
			return (int[]) CHANNEL_IDS.clone();
		}

		protected LogChannel() {
		}
	}
}
