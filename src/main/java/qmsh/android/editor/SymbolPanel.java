/*
 * Builds a symbol picker in three parts: a scrollable column of drawn tab rows in rootLayout, a
 * scrollable list of the selected tab's items in contentLayout, and a title label in footerLayout.
 * All of it is wired up in the constructor. Tapping a tab row switches selectedTab, resizes and
 * redraws the item view, resets both scroll positions, updates the title and notifies
 * descriptionListener. Tapping an item reports the tab's id, the row label, the item entry and the
 * item description through symbolListener. Touch listeners record the last touch point and click
 * listeners hit-test it, so each row lookup relies on the touch event arriving before the click.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import k.qmsh.android.editor.help.EditorTemplates;

/**
 * The three public layouts are filled here but this class adds them to no parent, so the caller
 * must place them.
 */
final class SymbolPanel extends Layouts {
    /**
     * The six template arrays are parallel: a tab index selects across the first three, and a
     * [tab][item] pair selects across the last three. itemTexts and itemDescriptions must be at
     * least as long per tab as itemLabels, because itemLabels sets the item count.
     */
    private final String[] tabTitles = EditorTemplates.sectionIds;
    private final String[] rowLabels = EditorTemplates.sectionTitles;
    private final String[] pageTitles = EditorTemplates.sectionDescriptions;
    private final String[][] itemLabels = EditorTemplates.exampleScripts;
    private final String[][] itemTexts = EditorTemplates.exampleMenuLabels;
    private final String[][] itemDescriptions = EditorTemplates.topicScripts;
    /**
     * Index into the parallel arrays. It starts at 0 to match the initial item height and title
     * set in the constructor, and only tabSelectListener changes it.
     */
    private int selectedTab = 0;
    private Context context;
    public BuilderLinearLayout rootLayout;
    public BuilderLinearLayout contentLayout;
    public BuilderLinearLayout footerLayout;
    /**
     * Optional: when it is null, item taps still play the click sound but report nothing.
     */
    public interface SymbolListener { void onSymbolSelected(String tab, String tag, String id, String text); }
    public SymbolListener symbolListener;
    /**
     * Receives the tapped tab's row label with line breaks turned into spaces. It is not called
     * for the initial tab or when the current tab is tapped again.
     */
    public interface DescriptionListener { void onDescriptionChanged(String description); }
    public DescriptionListener descriptionListener;
    private BuilderLinearLayout tabContainer;
    private BuilderLinearLayout itemContainer;
    StyledLabel titleLabel;
    private ScrollPanel tabScroll;
    private ScrollPanel itemScroll;
    private ScrollPanel footerScroll;
    ColorBar tabView;
    private LinearLayout.LayoutParams tabLayoutParams;
    ColorBar itemView;
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Each color array has three entries indexed by getSizeMode() - 1, so the size mode must be 1
     * to 3. The drawn views reread the mode on every draw, while the title color is picked once in
     * the constructor.
     */
    private int[] stripeColors;
    private int[] bandColors;
    private int[] labelColors;
    int[] textColors;
    private int[] tabStripeColors;
    private int[] tabBandColors;
    private int[] tabLabelColors;
    public SymbolPanel(Context context) {
        this.context = context;
        final int normalRowHeight = QMSHEditor.dpToPx(40.0F);
        final int padding = QMSHEditor.dpToPx(8.0F);
        final int itemRowHeight = QMSHEditor.dpToPx(30.0F);
        QMSHEditor.dpToPx(0.0F);
        final int newlineRowHeight = QMSHEditor.dpToPx(50.0F);
        stripeColors = new int[] {0x00000000, 0x00FFFFFF, 0x00C0C0C0};
        bandColors = new int[] {0x20000000, 0x20FFFFFF, 0x20C0C0C0};
        labelColors = new int[] {0xffa0a0a0, 0xff002040, 0xff002040};
        textColors = new int[] {0xff808080, 0xffc0c0c0, 0xffa0a0a0};
        tabStripeColors = new int[] {0x00484848, 0xFFF0F0F0, 0x00F0F0F0};
        tabBandColors = new int[] {0xff484848, 0x00F0F0F0, 0xFFF0F0F0};
        tabLabelColors = new int[] {0xffd0d0d0, 0xff004080, 0xff004080};
        final int mode = EditorState.getSizeMode() - 1;
        BuilderLinearLayout rootBase = new BuilderLinearLayout(this.context);
        rootBase.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        BuilderLinearLayout rootLayout = rootBase.withPadding(0);
        rootLayout.setOrientation(VERTICAL);
        this.rootLayout = rootLayout;
        BuilderLinearLayout contentBase = new BuilderLinearLayout(this.context);
        contentBase.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        BuilderLinearLayout contentLayout = contentBase.withPadding(0);
        contentLayout.setOrientation(VERTICAL);
        this.contentLayout = contentLayout;
        BuilderLinearLayout footerBase = new BuilderLinearLayout(this.context);
        footerBase.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        BuilderLinearLayout footerLayout = footerBase.withPadding(0);
        footerLayout.setOrientation(VERTICAL);
        this.footerLayout = footerLayout;
        BuilderLinearLayout tabContainerBase = new BuilderLinearLayout(this.context);
        tabContainerBase.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
        BuilderLinearLayout tabContainer = tabContainerBase.withPadding(0);
        tabContainer.setOrientation(VERTICAL);
        this.tabContainer = tabContainer;
        BuilderLinearLayout itemContainerBase = new BuilderLinearLayout(this.context);
        itemContainerBase.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
        BuilderLinearLayout itemContainer = itemContainerBase.withPadding(0);
        itemContainer.setOrientation(VERTICAL);
        this.itemContainer = itemContainer;
        StyledLabel titleLabelBase = new StyledLabel(this.context);
        titleLabelBase.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
        StyledLabel titleLabel = titleLabelBase.withPadding(padding + (padding / 2), 0, padding + (padding / 2), 0);
        this.titleLabel = titleLabel;
        ScrollPanel tabScrollBase = new ScrollPanel(this.context);
        tabScrollBase.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        ScrollPanel tabScroll = tabScrollBase.clearPadding();
        this.tabScroll = tabScroll;
        ScrollPanel itemScrollBase = new ScrollPanel(this.context);
        itemScrollBase.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        ScrollPanel itemScroll = itemScrollBase.clearPadding();
        this.itemScroll = itemScroll;
        ScrollPanel footerScrollBase = new ScrollPanel(this.context);
        footerScrollBase.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        ScrollPanel footerScroll = footerScrollBase.setVerticalPadding(padding, padding);
        this.footerScroll = footerScroll;
        // newlineIndexes caches where each row label breaks, or -1 if it has no break. That value
        // decides the row height, whether the label is drawn on two lines, and whether the
        // description needs the break replaced.
        final int rowCount = this.rowLabels.length;
        final int[] newlineIndexes = new int[rowCount];
        final float[] rowTops = new float[rowCount];
        final float[] rowBottoms = new float[rowCount];
        for (int i = 0; i < rowCount; i++) {
            newlineIndexes[i] = this.rowLabels[i].indexOf('\n');
        }
        // Rows whose label contains a line break are taller.
        int totalHeight = 0;
        for (int i = 0; i < rowCount; i++) {
            totalHeight = totalHeight + (newlineIndexes[i] >= 0 ? newlineRowHeight : normalRowHeight);
        }
        // Row i spans rowTops[i] to rowBottoms[i], and each row's top is the previous row's
        // bottom. For labels "A", "B\nC", "D" with rows of 40, 50 and 40 px, the tops are 0, 40,
        // 90 and the bottoms 40, 90, 130. At least one row label is needed, because index 0 is
        // written unconditionally.
        rowTops[0] = 0;
        rowBottoms[rowBottoms.length - 1 - 0] = totalHeight;
        int currentY = 0;
        for (int i = 0; i < rowCount - 1; i++) {
            currentY += newlineIndexes[i] >= 0 ? newlineRowHeight : normalRowHeight;
            rowTops[i + 1] = currentY;
            rowBottoms[i + 0] = currentY;
        }
        StyledPaint stripePaint = new StyledPaint();
        stripePaint.setAntiAlias(false);
        stripePaint.setStyle(StyledPaint.fillStyle);
        final StyledPaint bandPaint = new StyledPaint();
        bandPaint.setAntiAlias(false);
        bandPaint.setStyle(StyledPaint.fillStyle);
        final int textSize = QMSHEditor.dpToPx(12.0F);
        StyledPaint labelPaint = new StyledPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(StyledPaint.fillStyle);
        labelPaint.setTextSize(textSize);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setFakeBoldText(true);
        ColorBar tabView = new ColorBar(this.context) {
            @Override
            public final void draw(Canvas canvas) {
                super.draw(canvas);
                int width = canvas.getWidth();
                canvas.getHeight();
                int mode = EditorState.getSizeMode() - 1;
                stripePaint.withColor(stripeColors[mode]);
                bandPaint.withColor(bandColors[mode]);
                labelPaint.withColor(labelColors[mode]);
                // Even rows get the stripe color and odd rows the band color, which gives
                // alternating backgrounds.
                for (int i = 0; i < rowCount; i += 2) {
                    canvas.drawRect(0, rowTops[i], width, rowBottoms[i], stripePaint);
                }
                for (int i = 1; i < rowCount; i += 2) {
                    canvas.drawRect(0, rowTops[i], width, rowBottoms[i], bandPaint);
                }
                // A single-line label's baseline sits at the row center plus 0.3675 of the text
                // size. A two-line label is split at the break, with its lines at -0.1325 and
                // +0.8675, exactly one text size apart. With 24 px text and a row from 40 to 90,
                // the single-line baseline is 65 + 8.82 = 73.82.
                for (int i = 0; i < rowCount; i++) {
                    if (newlineIndexes[i] < 0) {
                        canvas.drawText(rowLabels[i], padding, (rowTops[i] + rowBottoms[i]) * 0.5f + textSize * 0.3675f, labelPaint);
                    } else {
                        canvas.drawText(rowLabels[i], 0, newlineIndexes[i], padding, (rowTops[i] + rowBottoms[i]) * 0.5f + textSize * -0.1325f, labelPaint);
                        canvas.drawText(rowLabels[i], newlineIndexes[i] + 1, rowLabels[i].length(), padding, (rowTops[i] + rowBottoms[i]) * 0.5f + textSize * 0.8675f, labelPaint);
                    }
                }
            }
        };
        this.tabView = tabView;
        this.tabLayoutParams = newWrappedLinearParams(MATCH_PARENT, totalHeight);
        tabView.setLayoutParams(this.tabLayoutParams);
        tabView.clearPadding().setBackgroundColor(0x00FFFFFF);
        StyledPaint itemStripePaint = new StyledPaint();
        itemStripePaint.setAntiAlias(false);
        itemStripePaint.setStyle(StyledPaint.fillStyle);
        final StyledPaint itemBandPaint = new StyledPaint();
        itemBandPaint.setAntiAlias(false);
        itemBandPaint.setStyle(StyledPaint.fillStyle);
        final int itemTextSize = QMSHEditor.dpToPx(12.0F);
        StyledPaint itemLabelPaint = new StyledPaint();
        itemLabelPaint.setAntiAlias(true);
        itemLabelPaint.setStyle(StyledPaint.fillStyle);
        itemLabelPaint.setTextSize(itemTextSize);
        ColorBar itemView = new ColorBar(this.context) {
            @Override
            public final void draw(Canvas canvas) {
                super.draw(canvas);
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                int mode = EditorState.getSizeMode() - 1;
                itemStripePaint.withColor(tabStripeColors[mode]);
                itemBandPaint.withColor(tabBandColors[mode]);
                itemLabelPaint.withColor(tabLabelColors[mode]);
                int tab = selectedTab;
                // With no tab selected, only the background from super.draw remains.
                if (tab < 0) {
                    return;
                }
                // Stripes fill the whole canvas height in pairs of itemRowHeight, whatever the
                // item count. The view height, set from the count, makes them line up with the
                // drawn items.
                for (int y = 0; y < height; y += itemRowHeight * 2) {
                    canvas.drawRect(0, y, width, y + itemRowHeight, itemStripePaint);
                }
                for (int y = itemRowHeight; y < height; y += itemRowHeight * 2) {
                    canvas.drawRect(0, y, width, y + itemRowHeight, itemBandPaint);
                }
                // The loop bound comes from itemLabels while the drawn text comes from itemTexts.
                // Each text sits at its row's vertical center plus the same 0.3675 offset used for
                // single-line tabs.
                for (int i = 0; i < itemLabels[tab].length; i++) {
                    canvas.drawText(itemTexts[tab][i], padding, i * itemRowHeight + itemRowHeight * 0.5f + itemTextSize * 0.3675f, itemLabelPaint);
                }
            }
        };
        this.itemView = itemView;
        // The initial height matches tab 0 because selectedTab starts at 0. tabSelectListener
        // recomputes it on every switch.
        this.itemLayoutParams = newWrappedLinearParams(MATCH_PARENT, itemRowHeight * itemLabels[0].length);
        itemView.setLayoutParams(this.itemLayoutParams);
        itemView.clearPadding().setBackgroundColor(0x00FFFFFF);
        // Builds the id from the tab's lowercased entry plus the one-based item number, so entry
        // "Ab" with item index 2 gives "ab3". The arguments are passed in order: the id, the row
        // label, the item's itemLabels entry and its itemDescriptions entry.
        final IntCallback symbolSelectListener = new IntCallback() {
            @Override
            public void accept(int item) {
                if (symbolListener != null) {
                    String tabId = tabTitles[selectedTab].toLowerCase() + String.valueOf(item + 1);
                    String tabTitle = rowLabels[selectedTab];
                    String rawText = itemLabels[selectedTab][item];
                    String itemDesc = itemDescriptions[selectedTab][item];
                    symbolListener.onSymbolSelected(tabId, tabTitle, rawText, itemDesc);
                }
            }
        };
        // Tapping the tab that is already selected only scrolls the item list back to the top.
        // Otherwise the item view's height is recomputed for the new count and layout is requested
        // up through the scroll panel, so the scroll range fits the new list. Then both scroll
        // panels are reset and the title shows the new page title.
        final IntCallback tabSelectListener = new IntCallback() {
            @Override
            public void accept(int tab) {
                if (tab == selectedTab) {
                    itemScroll.smoothScrollTo(0, 0);
                } else {
                    selectedTab = tab;
                    int itemCount = itemLabels[tab].length;
                    itemLayoutParams.height = itemRowHeight * itemCount;
                    itemView.requestLayout();
                    itemView.invalidate();
                    itemContainer.requestLayout();
                    itemScroll.requestLayout();
                    itemScroll.scrollTo(0, 0);
                    titleLabel.setText(pageTitles[tab]);
                    footerScroll.scrollTo(0, 0);
                    if (descriptionListener != null) {
                        descriptionListener.onDescriptionChanged(newlineIndexes[tab] >= 0 ? rowLabels[tab].replace("\n", " ") : rowLabels[tab]);
                    }
                }
            }
        };
        // A shared single-slot buffer: onTouch stores the latest coordinates and returns false, so
        // the view still goes on to its click handling, which reads them.
        final float[] touchPosition = new float[2];
        tabView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touchPosition[0] = event.getX();
                touchPosition[1] = event.getY();
                return false;
            }
        });
        tabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float y = touchPosition[1];
                int tab = -1;
                // Bounds are inclusive, so a y exactly on a boundary picks the upper row because
                // of the break. A y outside every row leaves tab at -1, and the click is ignored.
                for (int i = 0; i < rowCount; i++) {
                    if (y >= rowTops[i] && y <= rowBottoms[i]) {
                        tab = i;
                        break;
                    }
                }
                if (tab >= 0 && tab < rowCount) {
                    // The click sound plays only in the default pick mode.
                    if (EditorState.isPickModeDefault()) {
                        QMSHEditor.instance.playClick();
                    }
                    tabSelectListener.accept(tab);
                }
            }
        });
        final float[] itemTouchPosition = new float[2];
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                itemTouchPosition[0] = event.getX();
                itemTouchPosition[1] = event.getY();
                return false;
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Truncating division maps y to a row: with 60 px rows, y = 130 gives item 2. The
                // range check rejects indexes at or beyond the current tab's item count.
                int item = (int)(itemTouchPosition[1] / itemRowHeight);
                if (item >= 0 && item < itemLabels[selectedTab].length) {
                    if (EditorState.isPickModeDefault()) {
                        QMSHEditor.instance.playClick();
                    }
                    symbolSelectListener.accept(item);
                }
            }
        });
        this.tabContainer.addView(this.tabView);
        this.itemContainer.addView(this.itemView);
        // The title's text color uses the mode read at construction, so unlike the drawn views it
        // does not follow later size-mode changes. The initial text pageTitles[0] matches
        // selectedTab 0.
        StyledLabel titleLabel1 = this.titleLabel;
        titleLabel1.setTypeface(titleLabel1.getTypeface(), ALIGN_RIGHT);
        StyledLabel sizedLabel = titleLabel1.withTextSize(13);
        sizedLabel.setTextColor(textColors[mode]);
        sizedLabel.setText(this.pageTitles[0]);
        // The nesting is tabView in tabContainer in tabScroll in rootLayout, itemView in
        // itemContainer in itemScroll in contentLayout, and titleLabel in footerScroll in
        // footerLayout.
        this.tabScroll.addView(this.tabContainer);
        this.rootLayout.addView(this.tabScroll);
        this.itemScroll.addView(this.itemContainer);
        this.contentLayout.addView(this.itemScroll);
        footerScroll.addView(this.titleLabel);
        this.footerLayout.addView(footerScroll);
    }
}
