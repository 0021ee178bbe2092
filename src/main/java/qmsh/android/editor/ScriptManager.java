/*
 * Keeps the open scripts as ScriptEntry objects in a list and shows each one as a row in a
 * scrollable vertical list. Each row has a badge square on the left and a title label, and
 * inactive rows also get a close button on the right. One entry is active at a time. selectScript
 * first copies the code editor's text and cursor into the current active entry through saveActive,
 * then restyles the old and new labels and notifies the listener. serialize writes every entry
 * into one marker-delimited text block, and load parses such a block back and adds its entries as
 * rows. An entry counts as unsaved when its footer (current source) differs from its tag (saved
 * copy), which drives the SAVED flag, the close confirmation and countUnsaved.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Vector;

final class ScriptManager extends Layouts {
    /**
     * Called at the end of selectScript after the active entry has changed; userAction is true for
     * openExternal, newScript and label taps, and false when load restores the stored active
     * script.
     */
    public interface ScriptListener {
        void onScriptSelected(ScriptEntry entry, boolean userAction);
    }

    /**
     * Every color array here is indexed by EditorState.getSizeMode() - 1, so that mode must be 1,
     * 2 or 3, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    static final int[] ACTIVE_COLORS = new int[] { -12040120, -12566464, -8355712 };
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    static final int[] ROW_COLORS_EVEN = new int[] { -13619152, -1250068, -1250068 };
    static final int[] ROW_COLORS_ODD = new int[] { -12566464, -460552, -460552 };
    static final int[] TEXT_COLORS_ACTIVE = new int[] { -8339208, -16760704, -16760704 };
    static final int[] TEXT_COLORS = new int[] { -8355712, -10461088, -10461088 };

    private Typeface boldFont;
    private Typeface normalFont;
    public ScriptListener listener;
    /**
     * The entry whose label is bold and whose row shows no close button; saveActive writes the
     * editor contents into this entry.
     */
    ScriptEntry activeScript;
    Vector<ScriptEntry> scripts = new Vector<ScriptEntry>();
    /**
     * Kept in step with scripts by hand: addScriptRow increments it, while the close task and load
     * decrement it; the loops use it as the bound for scripts.get.
     */
    int scriptCount = 0;
    /**
     * Created on the first addScriptRow call and then shared by every row's draw.
     */
    private PathDrawable closeIcon = null;
    private Context context;
    private int buttonSize;
    private int thumbSize;
    private int padding;
    /**
     * Root vertical layout that the caller places on screen; it holds the scroll panel followed by
     * the divider bar.
     */
    public BuilderLinearLayout headerPanel;
    private ScrollPanel scrollContent;
    BuilderLinearLayout scrollableList;
    ColorBar divider;

    /**
     * colorBarHeight is the divider's height in pixels; the list starts empty until rows are
     * added.
     */
    public ScriptManager(Context outerContext, int colorBarHeight) {
        this.context = outerContext;
        buttonSize = QMSHEditor.dpToPx(40.0F);
        thumbSize = QMSHEditor.dpToPx(40.0F);
        padding = QMSHEditor.dpToPx(10.0F);

        int modeIndex = EditorState.getSizeMode() - 1;

        BuilderLinearLayout rootLayout = new BuilderLinearLayout(this.context);
        rootLayout.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        this.headerPanel = rootLayout.withPadding(0);
        this.headerPanel.setOrientation(VERTICAL);

        ScrollPanel scrollPanel = new ScrollPanel(this.context);
        // A height of 0 with weight 1.0 lets the scroll panel take all the height left over after
        // the divider.
        scrollPanel.setLayoutParams(newLinearParams(MATCH_PARENT, 0, 1.0F, 0, 0, 0, 0));
        this.scrollContent = scrollPanel.clearPadding();

        BuilderLinearLayout listLayout = new BuilderLinearLayout(this.context);
        listLayout.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
        this.scrollableList = listLayout.withPadding(0);
        this.scrollableList.setOrientation(VERTICAL);

        ColorBar colorBar = new ColorBar(this.context);
        colorBar.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, colorBarHeight));
        this.divider = colorBar.clearPadding();
        this.divider.setBackgroundColor(ACTIVE_COLORS[modeIndex]);

        this.scrollContent.addView(this.scrollableList);
        this.headerPanel.addView(this.scrollContent);
        this.headerPanel.addView(this.divider);
    }

    /**
     * Parses one script block taken from between its BEGIN_SCRIPT and END_SCRIPT markers;
     * scriptIndex must match the index serialize used, because the source and original markers
     * carry that number. Returns null when there is no NAME header or no source block, which makes
     * load reject the whole project.
     */
    private static final ScriptEntry parseScript(String text, int scriptIndex) {
        ScriptEntry.EntrySource entrySource = ScriptEntry.EntrySource.DEFAULT;
        String name = null;
        String group = null;
        String path = null;
        String tag = null;
        boolean saved = false;
        int cursor = -1;
        String original = null, source = null;
        String[] lines = text.split("\n");

        // only the header lines carry the script's properties
        for (int lineIndex = 0; lineIndex < 7 && lineIndex < lines.length; lineIndex++) {
            // Only the first seven lines are examined, which matches the seven header lines
            // serialize writes (TYPE, NAME, GROUP, PATH, TAG, CURSOR, SAVED); a header placed
            // further down is ignored.
            String line = lines[lineIndex];

            // The value is the text between the first ':' and the last ';', so "#CURSOR:42;"
            // gives "42". It is null when either sign is missing.
            String value = readValue(line);

            // A TYPE value that matches none of the names leaves the source as DEFAULT.
            if (line.startsWith("#TYPE:")) {
                if (value.compareTo("DEFAULT") == 0) {
                    entrySource = ScriptEntry.EntrySource.DEFAULT;
                } else if (value.compareTo("EXAMPLE") == 0) {
                    entrySource = ScriptEntry.EntrySource.EXAMPLE;
                } else if (value.compareTo("FILE") == 0) {
                    entrySource = ScriptEntry.EntrySource.FILE;
                } else if (value.compareTo("CLONE") == 0) {
                    entrySource = ScriptEntry.EntrySource.CLONE;
                } else if (value.compareTo("EMPTY") == 0) {
                    entrySource = ScriptEntry.EntrySource.EMPTY;
                } else if (value.compareTo("EXTERNAL") == 0) {
                    entrySource = ScriptEntry.EntrySource.EXTERNAL;
                }
            } else if (line.startsWith("#NAME:")) {
                name = value;
            } else if (line.startsWith("#GROUP:")) {
                // serialize concatenates a null group as the literal text "null", so that text
                // maps back to null here; "\\N" restores the newlines that were escaped so the
                // header stays on one line.
                group = (value.compareTo("null") == 0) ? null : value.replace("\\N", "\n");
            } else if (line.startsWith("#PATH:")) {
                path = (value.compareTo("null") == 0) ? null : value;
            } else if (line.startsWith("#TAG:")) {
                tag = (value.compareTo("null") == 0) ? null : value;
            } else if (line.startsWith("#CURSOR:")) {
                try {
                    // A malformed number leaves the cursor at -1.
                    cursor = Integer.parseInt(value);
                } catch (Exception exception) {}
            } else if (line.startsWith("#SAVED:")) {
                try {
                    // Boolean.parseBoolean returns true only for "true" ignoring case, so any
                    // other value, including null, reads as false.
                    saved = Boolean.parseBoolean(value);
                } catch (Exception exception) {}
            }
        }

        if (name != null) {
            int length = text.length();

            // The markers include their trailing newline, so for
            // "#BEGIN_SOURCE_0;\nabc\n#END_SOURCE_0;\n" the source is "abc\n". indexOf finds the
            // first occurrence of each marker.
            String beginMarker = "#BEGIN_SOURCE_" + scriptIndex + ";\n";
            String endMarker = "#END_SOURCE_" + scriptIndex + ";\n";
            int begin = text.indexOf(beginMarker);
            int end = text.indexOf(endMarker);
            // If the end marker is missing or comes before the begin marker, source stays null and
            // the entry is rejected below.
            if (begin >= 0 && begin <= length && end >= 0 && end <= length && end > begin) {
                source = text.substring(begin + beginMarker.length(), end);
            }

            if (!saved) {
                // The original copy is only written, and so only read, for unsaved scripts.
                beginMarker = "#BEGIN_ORIGINAL_" + scriptIndex + ";\n";
                endMarker = "#END_ORIGINAL_" + scriptIndex + ";\n";
                begin = text.indexOf(beginMarker);
                end = text.indexOf(endMarker);
                if (begin >= 0 && begin <= length && end >= 0 && end <= length && end > begin) {
                    original = text.substring(begin + beginMarker.length(), end);
                }
            }
        }
        if (name == null || source == null) return null;

        // Header fields map as follows: NAME to title, GROUP to subtitle, PATH to summary, TAG to
        // body (the badge), CURSOR to index, the source block to footer and the saved copy to tag.
        ScriptEntry scriptEntry = new ScriptEntry(entrySource);
        scriptEntry.title = name;
        scriptEntry.subtitle = group;
        scriptEntry.summary = path;
        scriptEntry.body = tag;
        scriptEntry.index = cursor;
        // a saved script has no separate original copy
        String savedText = original;
        // Making tag equal to footer for saved scripts keeps the footer-versus-tag comparisons
        // reading them as unmodified; an unsaved script without an ORIGINAL block keeps a null
        // tag.
        if (saved) savedText = source;
        scriptEntry.footer = source;
        scriptEntry.tag = savedText;
        return scriptEntry;
    }

    /**
     * Returns the text between the first ':' and the last ';', so "#PATH:C:/x;" gives "C:/x" and
     * "#NAME:a;b;" gives "a;b".
     */
    private static final String readValue(String line) {
        int colon = line.indexOf(":");
        int semicolon = line.lastIndexOf(";");
        int length = line.length();

        if (colon < 0 || colon > length || semicolon < 0 || semicolon > length || semicolon <= colon) return null;

        return line.substring(colon + 1, semicolon);
    }

    /**
     * Writes the project header (script count and active index), then one BEGIN/END_SCRIPT block
     * per entry in list order, using the same index in that entry's source and original markers
     * that parseScript later expects.
     */
    public final String serialize() {
        StringBuilder projectBuilder = new StringBuilder();
        String marker = "#BEGIN_PROJECT_MANAGER;\n";

        projectBuilder.append(marker);

        // Stays -1 when activeScript is not among the first scriptCount entries, and load then
        // rejects the block because it requires an index of at least 0.
        int activeIndex = -1;
        for (int index = 0; index < this.scriptCount; index++) {
            if (this.scripts.get(index) == this.activeScript) {
                activeIndex = index;
                break;
            }
        }
        projectBuilder.append("#SCRIPT_COUNT:" + this.scriptCount + ";\n");
        projectBuilder.append("#ACTIVE_INDEX:" + activeIndex + ";\n");

        for (int index = 0; index < this.scriptCount; index++) {
            ScriptEntry scriptEntry = this.scripts.get(index);

            StringBuilder scriptBuilder = new StringBuilder();

            scriptBuilder.append("#BEGIN_SCRIPT_" + index + ";\n");

            scriptBuilder.append("#TYPE:" + scriptEntry.source.toString() + ";\n");
            scriptBuilder.append("#NAME:" + scriptEntry.title + ";\n");
            // Newlines in the group are escaped as "\\N" because each header must fit on one line
            // for readValue and the line-based parser.
            scriptBuilder.append("#GROUP:" + ((scriptEntry.subtitle == null) ? null : scriptEntry.subtitle.replace("\n", "\\N")) + ";\n");
            scriptBuilder.append("#PATH:" + scriptEntry.summary + ";\n");
            scriptBuilder.append("#TAG:" + scriptEntry.body + ";\n");
            scriptBuilder.append("#CURSOR:" + scriptEntry.index + ";\n");
            boolean saved = true;
            // The script is written as saved when the current source equals the saved copy; only
            // unsaved scripts get an ORIGINAL block.
            if (scriptEntry.footer.compareTo(scriptEntry.tag) != 0) saved = false;
            scriptBuilder.append("#SAVED:" + saved + ";\n");

            scriptBuilder.append("#BEGIN_SOURCE_" + index + ";\n");
            scriptBuilder.append(scriptEntry.footer);
            scriptBuilder.append("#END_SOURCE_" + index + ";\n");
            if (!saved) scriptBuilder.append("#BEGIN_ORIGINAL_" + index + ";\n");
            if (!saved) scriptBuilder.append(scriptEntry.tag);
            if (!saved) scriptBuilder.append("#END_ORIGINAL_" + index + ";\n");

            scriptBuilder.append("#END_SCRIPT_" + index + ";\n");

            projectBuilder.append(scriptBuilder.toString());
        }

        marker = "#END_PROJECT_MANAGER;\n";

        projectBuilder.append(marker);

        return projectBuilder.toString();
    }

    /**
     * Opens text from outside as a new EXTERNAL entry whose current and saved copies both start as
     * that text, so it begins unmodified, and then makes it active.
     */
    public final void openExternal(String name, String text) {
        ScriptEntry scriptEntry = new ScriptEntry(ScriptEntry.EntrySource.EXTERNAL);
        scriptEntry.title = name;
        scriptEntry.tag = text;
        scriptEntry.footer = text;
        addScriptRow("ext", scriptEntry.title, scriptEntry);
        selectScript(scriptEntry, true);
    }

    /**
     * Appends the entry to scripts, its row to the visible list and increments scriptCount; those
     * three steps must stay together so scriptCount keeps matching the list size.
     */
    final void addScriptRow(String badge, String title, final ScriptEntry entry) {
        this.scripts.add(entry);
        int modeIndex = EditorState.getSizeMode() - 1;

        int textSize = QMSHEditor.dpToPx(12.0F);
        double textSizeValue = textSize;
        // Offset of two fifths of the text size, for example 12 px for 30 px text, added to the
        // centre y so the centred text's baseline sits lower and the glyphs look vertically
        // centred in the badge square.
        final int textOffset = (int) (textSizeValue / 5.0D * 2.0D);

        final StyledPaint background = new StyledPaint();
        background.setAntiAlias(false);
        background.setStyle(StyledPaint.fillStyle);
        background.withColor(268435456);

        final StyledPaint textPaint = new StyledPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(StyledPaint.fillStyle);
        textPaint.withColor(-8355712);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(StyledPaint.centerAlign);
        textPaint.setFakeBoldText(true);

        final StyledPaint border = new StyledPaint();
        border.setAntiAlias(false);
        border.setStyle(StyledPaint.fillStyle);
        border.withColor(536870912);
        // Reuses the shared close icon once it exists.
        final PathDrawable icon = this.closeIcon = (this.closeIcon != null) ? this.closeIcon : QMSHEditor.createCloseIcon();

        // Only fills in the badge when the entry has none, so loaded entries keep the badge stored
        // under TAG.
        if (entry.body == null) entry.body = badge;

        FluentLayout fluentLayout = new FluentLayout(this.context) {
            @Override
            public final void draw(Canvas canvas) {
                super.draw(canvas);

                int width = canvas.getWidth();
                canvas.getHeight();

                // The badge square is buttonSize by buttonSize at the row's top-left corner.
                canvas.drawRect(0.0F, 0.0F, ScriptManager.this.buttonSize, ScriptManager.this.buttonSize, background);

                canvas.drawText(entry.body, ScriptManager.this.buttonSize / 2, ScriptManager.this.buttonSize / 2 + textOffset, textPaint);

                // inactive rows show a close button on the right
                if (entry != ScriptManager.this.activeScript) {
                    canvas.drawRect(width - ScriptManager.this.buttonSize, 0.0F, width, ScriptManager.this.buttonSize, border);

                    // Shifts the canvas so the icon draws in its own 0-based box at the right
                    // edge, then shifts back by the same amount so the canvas is left as it was.
                    canvas.translate((width - ScriptManager.this.buttonSize), 0.0F);
                    icon.drawContent(canvas, ScriptManager.this.buttonSize, ScriptManager.this.buttonSize);

                    canvas.translate(-(width - ScriptManager.this.buttonSize), 0.0F);
                }
            }
        };
        fluentLayout.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, this.buttonSize));
        final FluentLayout row = fluentLayout.withPadding(0);

        // The row color alternates by scriptCount at the moment the row is added; rows that stay
        // behind when others close keep their colors.
        row.setBackgroundColor(((this.scriptCount % 2 == 0) ? ROW_COLORS_EVEN : ROW_COLORS_ODD)[modeIndex]);

        RelativeLayout.LayoutParams layoutParams1 =
            newRelativeParamsWithRules(MATCH_PARENT, MATCH_PARENT, this.buttonSize, 0, this.buttonSize, 0);
        StyledLabel newLabel = new StyledLabel(this.context);
        newLabel.setLayoutParams(layoutParams1);
        StyledLabel paddedLabel = newLabel.withPadding(this.padding, 0, this.padding, 0);
        paddedLabel.setGravity(CENTER_VERTICAL | LEFT);
        paddedLabel.setTextColor(TEXT_COLORS[modeIndex]);
        final StyledLabel styledLabel = paddedLabel.withTextSize(12);
        styledLabel.setText(title);
        styledLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        if (this.boldFont == null || this.normalFont == null) {
            this.boldFont = Typeface.DEFAULT_BOLD;
            this.normalFont = Typeface.DEFAULT;
        }

        // The entry keeps references to its row, label and label params so selectScript can
        // restyle them and the close task can remove the row.
        entry.container = row;
        entry.label = styledLabel;
        entry.layoutParams = layoutParams1;

        final int[] touchPosition = new int[2];
        // Records where the last touch landed and returns false so the click still fires; the
        // click handler uses the saved x to tell which zone was hit.
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                touchPosition[0] = (int) event.getX();

                touchPosition[1] = (int) event.getY();
                return false;
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (EditorState.isPickModeDefault()) QMSHEditor.instance.playClick();

                int touchX = touchPosition[0];
                // A tap on the badge square shows details. The active script is saved first so the
                // Size figure reflects the current editor text when this row is active.
                if (touchX < ScriptManager.this.buttonSize) {
                    saveActive();
                    QMSHEditor.instance.showMessage("Script Details", "<b>Name</b>:<br>\u2192\u00a0" + entry.title + "<br><br>" + "<b>Type</b>: \u2192 " + entry.source + "<br>" + "<b>Size</b>: \u2192 " + entry.footer
                        .length() + " bytes" + ((entry.source == ScriptEntry.EntrySource.FILE) ? ("<br><br><b>Path</b>:<br>\u2192\u00a0" + entry.summary) : ""));
                } else if (touchX > row.getWidth() - ScriptManager.this.buttonSize && entry != ScriptManager.this.activeScript) {
                    if (entry == null || entry == ScriptManager.this.activeScript)
                        return;
                    // Removes the entry from the list, its row from the view and lowers the count,
                    // keeping all three in step.
                    TaskStep taskStep = new TaskStep() {
                        @Override
                        public final void execute() {
                            ScriptManager.this.scripts.remove(entry);
                            ScriptManager.this.scrollableList.removeView(entry.container);
                            ScriptManager.this.scriptCount--;
                        }
                    };

                    // When the current source differs from the saved copy, the task is passed to
                    // the confirmation dialog instead of running at once.
                    if (entry.footer.compareTo(entry.tag) != 0) {
                        QMSHEditor.instance.showConfirmDialog("Confirm Script Close", "The script has modifications that are unsaved. Changes will be discarded if closed.<br><br>Are you sure you want to continue?<br><br><b>Script</b>:<br>\u2192 " + entry.title, "Cancel", "Close", taskStep);
                        return;
                    }
                    taskStep.execute();
                }
            }
        });

        // The label covers the middle of the row, so taps there select the script, while taps on
        // the badge and close zones reach the row's own listener.
        styledLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (EditorState.isPickModeDefault()) QMSHEditor.instance.playClick();
                ScriptManager.this.selectScript(entry, true);
            }
        });

        row.addView(styledLabel);

        this.scrollableList.addView(row);
        this.scriptCount++;
    }

    /**
     * Checks and parses every script block before changing anything, so it returns false with the
     * current list untouched if any check fails. On success it removes only the current active
     * entry, appends the loaded entries after any rows that remain, and activates the stored
     * index.
     */
    public final boolean load(String text) {
        String content = null;
        int count = -1;
        int activeIndex = -1;
        String beginMarker = "#BEGIN_PROJECT_MANAGER;\n";
        String endMarker = "#END_PROJECT_MANAGER;\n";
        int begin = text.indexOf(beginMarker);
        int end = text.indexOf(endMarker);
        int length = text.length();

        if (begin < 0 || begin > length || end < 0 || end > length || end <= begin) {
            return false;
        }
        // For "#BEGIN_PROJECT_MANAGER;\nX#END_PROJECT_MANAGER;\n" the content is "X".
        content = text.substring(begin + beginMarker.length(), end);

        if (content == null || content.length() == 0) return false;

        String[] lines = content.split("\n");
        // serialize puts SCRIPT_COUNT and ACTIVE_INDEX on the first two lines, so only those two
        // lines are checked.
        for (int lineIndex = 0; lineIndex < 2 && lineIndex < lines.length; lineIndex++) {
            String line = lines[lineIndex];
            String value = readValue(line);
            if (line.startsWith("#SCRIPT_COUNT:")) {
                try {
                    count = Integer.parseInt(value);
                } catch (Exception exception) {}
            } else if (line.startsWith("#ACTIVE_INDEX:")) {
                try {
                    activeIndex = Integer.parseInt(value);
                } catch (Exception exception) {}
            }
        }

        // Needs at least one script and an active index within 0 to count - 1; a missing or
        // malformed value keeps -1 and fails here.
        if (count <= 0 || activeIndex < 0 || activeIndex >= count) return false;

        ScriptEntry[] entries = new ScriptEntry[count];

        for (int index = 0; index < count; index++) {
            beginMarker = "#BEGIN_SCRIPT_" + index + ";\n";
            endMarker = "#END_SCRIPT_" + index + ";\n";
            begin = content.indexOf(beginMarker);
            end = content.indexOf(endMarker);
            length = content.length();

            if (begin < 0 || begin > length || end < 0 || end > length || end <= begin) return false;

            entries[index] = parseScript(content.substring(begin + beginMarker.length(), end), index);

            if (entries[index] == null) return false;
        }

        // Drops the entry that was active before loading so the loaded active script takes its
        // place.
        this.scripts.remove(this.activeScript);
        this.scrollableList.removeView(this.activeScript.container);
        this.activeScript = null;
        this.scriptCount--;

        for (int index = 0; index < count; index++) {
            String badge = "";

            // Chooses the row's badge text from the entry type; addScriptRow keeps the stored
            // badge in body when there is one.
            switch (entries[index].source) {
                case DEFAULT:
                    badge = "init";
                    break;
                case EXAMPLE:
                    badge = "e.g.";
                    break;
                case FILE:
                    badge = "file";
                    break;
                case CLONE:
                    badge = "duo";
                    break;
                case EMPTY:
                    badge = "user";
                    break;
                case EXTERNAL:
                    badge = "ext";
                    break;
                default:
                    break;
            }

            addScriptRow(badge, entries[index].title, entries[index]);
        }

        // userAction is false because this selection restores saved state.
        selectScript(entries[activeIndex], false);
        return true;
    }

    /**
     * Creates a DEFAULT entry with a starter script as both its current and saved copy, so it
     * starts unmodified, and makes it active.
     */
    public final void newScript() {
        ScriptEntry scriptEntry = new ScriptEntry(ScriptEntry.EntrySource.DEFAULT);
        scriptEntry.title = "untitled";
        scriptEntry.tag = "// quick-mesh script\nreturn cube.rgb(0,0.5,1);\n";
        scriptEntry.footer = "// quick-mesh script\nreturn cube.rgb(0,0.5,1);\n";
        addScriptRow("init", scriptEntry.title, scriptEntry);
        selectScript(scriptEntry, true);
    }

    /**
     * saveActive runs before the early return, so even selecting the already active entry stores
     * the editor's current text and cursor.
     */
    final void selectScript(ScriptEntry scriptEntry, boolean userAction) {
        saveActive();

        int modeIndex = EditorState.getSizeMode() - 1;

        if (scriptEntry == null || scriptEntry == this.activeScript)
            return;

        if (this.activeScript != null) {
            this.activeScript.label.setTypeface(this.normalFont);

            this.activeScript.label.setTextColor(TEXT_COLORS[modeIndex]);
            (this.activeScript.layoutParams).rightMargin = this.buttonSize;

            this.activeScript.label.requestLayout();
        }

        this.activeScript = scriptEntry;
        scriptEntry.label.setTypeface(this.boldFont);

        scriptEntry.label.setTextColor(TEXT_COLORS_ACTIVE[modeIndex]);
        (this.activeScript.layoutParams).rightMargin = 0;

        this.activeScript.label.requestLayout();
        if (this.listener != null) this.listener.onScriptSelected(scriptEntry, userAction);
    }

    /**
     * Copies the editor's text and cursor into the active entry; it must run before the active
     * entry changes, or the edits would be lost from that entry.
     */
    public final void saveActive() {
        if (this.activeScript != null) {
            CodeEditorPanel codeEditorPanel = QMSHEditor.instance.codeEditor;
            this.activeScript.footer = codeEditorPanel.editText.getText();
            this.activeScript.index = codeEditorPanel.cursorPosition;
        }
    }

    /**
     * Saves first so the active script is counted from the editor's current text, then counts
     * entries whose current source differs from their saved copy.
     */
    public final int countUnsaved() {
        saveActive();
        int unsaved = 0;
        for (int index = 0; index < this.scriptCount; index++) {
            ScriptEntry scriptEntry = this.scripts.get(index);
            if (scriptEntry.footer.compareTo(scriptEntry.tag) != 0) {
                unsaved++;
            }
        }
        return unsaved;
    }
}
