/*
 * Reads HTML table markup through the shared reader to collect font attributes, table and cell
 * widths, spans and alignment, then turns parsed cells into report cells with shared styles. Each
 * attribute reader starts at a tag name, walks that tag's attributes up to its end and consumes
 * the closing ">". The width passes firstRowWidth, readColumnWidths and resolveColumnWidths scan a
 * character range as look-ahead and restore the reader position in a finally block. Font faces and
 * CSS styles are kept in two lists, and FontStyle and TableCell refer to them by index; toCssStyle
 * and toReportCell turn those indexes back into values.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.core.model.format.FontStyle;
import com.lv2000.rep2excel.core.model.format.TableProperties;
import com.lv2000.rep2excel.engine.model.HtmlAttribute;
import com.lv2000.rep2excel.engine.model.enums.ReportConstants;
import com.lv2000.rep2excel.core.model.TableCell;
import com.lv2000.rep2excel.core.model.ColumnInfo;
import com.lv2000.rep2excel.core.html.layout.SpanMap;
import com.lv2000.rep2excel.engine.model.CssStyle;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.cell.GridCell;
import com.lv2000.rep2excel.engine.model.enums.CellAnchor;
import com.lv2000.rep2excel.engine.model.enums.CellType;
import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.util.exception.ConversionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Abstract parser over HtmlTableLayout; the reader, writer, cssRules, cell grid and row/column
 * sizing it uses come from the base layout.
 */
public abstract class HtmlTableParser extends HtmlTableLayout {
	/**
	 * Distinct font face names in first-seen order; a FontStyle face index is a position in this
	 * list, filled only by internFontFace and never shrunk.
	 */
	private ArrayList<String> fontFaces = new ArrayList<String>();
	/**
	 * Distinct styles built by findOrAddStyle; a TableCell style index points into this list and
	 * is read back by toReportCell.
	 */
	private ArrayList<CssStyle> cssStyles = new ArrayList<CssStyle>();

	// largest span values honoured by HTML table processing
	private static final int MAX_COL_SPAN = 1000;
	/**
	 * Larger span attributes are clamped with Math.min, so rowspan="70000" is stored as 65534 and
	 * colspan="5000" as 1000.
	 */
	private static final int MAX_ROW_SPAN = 65534;

	public HtmlTableParser(String source, String charsetName,
			boolean xhtmlElements, String basePath, boolean trimText) {
		super(source, charsetName, xhtmlElements, basePath, trimText);
		// Marks the output format as HTML in the inherited desFormat field.
		desFormat = ReportConstants.REPORT_DESFORMAT_HTML;
	}

	/**
	 * Expects the reader at the tag name; applies face, color and size attributes to the given
	 * font and leaves the reader after the tag's ">". A non-numeric size throws
	 * NumberFormatException from Integer.parseInt.
	 */
	protected void readFont(FontStyle font) throws Exception {
		int end = this.findTagEnd(reader.position());
		reader.readName();
		reader.skipSpaces();
		while (!reader.atAnyOf(new String[]{"<", "/>", ">"}) && !reader.atEnd()) {
			int start = reader.position();
			HtmlAttribute attr = new HtmlAttribute();
			if (parseAttribute(attr)) {
				// Only values that end at or before the tag end found above are used, so a value
				// running past this tag is ignored.
				if (attr.valueStart() + attr.valueLength() <= end) {
					String value = Strings.getString(attr.valueStart(), attr.valueLength());
					if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(), "face"))
						font.setFaceIndex(this.internFontFace(value));
					if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(), "color"))
						font.setColor(writer.registerColor(value, false));
					if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(), "size"))
						font.setSize(toPointSize(Integer.parseInt(value)));
				}
			} else {
				// stop when nothing could be read
				if (start == reader.position())
					break;
			}
		}
		// Consumes the ">" that closes the tag.
		reader.expect(">");
	}

	/**
	 * Sets the table width from a width attribute given in pixels; "80%" leaves the width
	 * unchanged.
	 */
	protected void readTableWidth(TableProperties props) throws Exception {
		int end = this.findTagEnd(reader.position());
		reader.readName();
		reader.skipSpaces();
		while (!reader.atAnyOf(new String[]{"<", "/>", ">"}) && !reader.atEnd()) {
			HtmlAttribute attr = new HtmlAttribute();
			int start = reader.position();
			if (parseAttribute(attr)) {
				if (attr.valueStart() + attr.valueLength() <= end) {
					String value = Strings.getString(attr.valueStart(), attr.valueLength());
					// a percentage width gives no width, as a percentage class does
					if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(), "width")
							&& !value.endsWith("%"))
						props.setWidth(Integer.parseInt(value));
				}
			} else {
				// When parseAttribute fails without moving the reader, a token is skipped so the
				// loop keeps moving.
				if (start == reader.position())
					reader.skipToken();
			}
		}
		reader.expect(">");
	}

	/**
	 * Fills width, height, spans, alignment and class-derived values of a td. A tableWidth of 0
	 * means percentage widths are not applied. Attributes apply in source order, so a class after
	 * a width attribute overrides that width.
	 */
	protected void readCellAttributes(TableCell cell, int tableWidth)
			throws Exception {
		int end = this.findTagEnd(reader.position());
		reader.readName();
		reader.skipSpaces();
		while (!reader.atAnyOf(new String[]{"<", "/>", ">"}) && !reader.atEnd()) {
			HtmlAttribute attr = new HtmlAttribute();
			int start = reader.position();
			if (parseAttribute(attr)) {
				if (attr.valueStart() + attr.valueLength() <= end) {
					String value = Strings.getString(attr.valueStart(), attr.valueLength());
					// a percentage width is relative to the table width, as a class's is;
					// a percentage height gives no height
					if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(), "width")) {
						// Example: tableWidth 600 and width="25%" gives round(600 * 25 / 100) =
						// 150.
						if (!value.endsWith("%"))
							cell.setWidth(Integer.parseInt(value));
						else if (tableWidth != 0)
							cell.setWidth(Math.round(tableWidth
									* Float.parseFloat(value.substring(0, value.length() - 1)) / 100));
					}
					else if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(),
							"height")) {
						// A percentage height such as "50%" leaves cell.height unchanged.
						if (!value.endsWith("%"))
							cell.height = Integer.parseInt(value);
					}
					else if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(),
							"rowspan")) {
						// A zero or negative rowspan is kept as parsed; only the upper bound is
						// clamped.
						cell.rowSpan = Math.min(Integer.parseInt(value), MAX_ROW_SPAN);
					}
					else if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(),
							"colspan"))
						cell.setColSpan(Math.min(Integer.parseInt(value), MAX_COL_SPAN));
					else if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(),
							"align"))
						cell.setAlign(Alignment.parse(value));
					else if (Strings.strEqualsIgnoreCase(attr.nameStart(), "class")) {
						// Looks the class up in the shared cssRules; the returned style is used
						// directly, with no null check.
						CssStyle style = cssRules.findStyle(value);
						// a percentage width is relative to the table width,
						// an absolute class width is scaled down by ten
						if ((style.getWidthPercent() != 0)
								&& (tableWidth != 0)) {
							// Example: a 50 percent class in a 400 wide table gives 200; with
							// tableWidth 0 the absolute class width branch is tried instead.
							cell.setWidth(Math.round(tableWidth
									* style.getWidthPercent()
									/ 100));
						} else if (style.getWidth() != 0)
							cell.setWidth(Math.round(style
									.getWidth() / 10.0F));
						// A background color of -1 means none, so the cell keeps its own.
						if (style.getBackgroundColor() != -1) {
							cell.setBackgroundColor(style.getBackgroundColor());
						}
						// The vertical alignment is copied from the class whether or not the class
						// sets one.
						cell.setVerticalAlign(style.getVerticalAlign());
					}
				}
			} else {
				if (start == reader.position())
					reader.skipToken();
			}
		}
		reader.expect(">");
	}

	/**
	 * Reads only alignment: the align attribute, or a class alignment when the class defines one,
	 * so an undefined class alignment keeps an earlier align value.
	 */
	protected void readCellAlign(TableCell cell) throws Exception {
		int end = this.findTagEnd(reader.position());
		reader.readName();
		reader.skipSpaces();
		while (!reader.atAnyOf(new String[]{"<", "/>", ">"}) && !reader.atEnd()) {
			HtmlAttribute attr = new HtmlAttribute();
			int start = reader.position();
			if (parseAttribute(attr)) {
				if (attr.valueStart() + attr.valueLength() <= end) {
					String value = Strings.getString(attr.valueStart(), attr.valueLength());
					if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(),
							"align"))
						cell.setAlign(Alignment.parse(value));
					else if (Strings.strEqualsIgnoreCase(attr.nameStart(), "class")) {
						CssStyle style = cssRules.findStyle(value);
						if (style.getAlign() != Alignment.undefined) {
							cell.setAlign(style.getAlign());
						}
					}
				}
			} else {
				if (start == reader.position())
					reader.skipToken();
			}
		}
		reader.expect(">");
	}

	/**
	 * Returns true at the first class attribute, with the reader still inside the tag; otherwise
	 * consumes ">" and returns false. The class width is divided by ten with integer division, so
	 * 1505 becomes 150.
	 */
	protected boolean readTableWidthFromClass(TableProperties props)
			throws Exception {
		int end = this.findTagEnd(reader.position());
		reader.readName();
		reader.skipSpaces();
		while (!reader.atAnyOf(new String[]{"<", "/>", ">"}) && !reader.atEnd()) {
			HtmlAttribute attr = new HtmlAttribute();
			int start = reader.position();
			if (parseAttribute(attr)) {
				if (attr.valueStart() + attr.valueLength() <= end) {
					String value = Strings.getString(attr.valueStart(), attr.valueLength());
					if (Strings.strEqualsIgnoreCase(attr.nameStart(), "class")) {
						props.setWidth(cssRules.findStyle(value).getWidth()/ 10);
						return true;
					}
				}
			} else {
				if (start == reader.position())
					reader.skipToken();
			}
		}
		reader.expect(">");
		return false;
	}

	// maps an HTML font size (1-7) to points
	protected int toPointSize(int size) {
		int points = -1;
		boolean bodyFont = false;
		if (bodyFont) {
			if (size <= 1)
				points = 10;
			else if (size <= 2)
				points = 12;
			else if (size <= 3)
				points = 15;
			else if (size <= 4)
				points = 18;
			else if (size <= 5)
				points = 21;
			else if (size <= 6)
				points = 28;
			else
				points = 44;
		} else {
			if (size <= 1)
				points = 7;
			else if (size <= 2)
				points = 10;
			else if (size <= 3)
				points = 12;
			else if (size <= 4)
				points = 14;
			else if (size <= 5)
				points = 18;
			else if (size <= 6)
				points = 24;
			else
				points = 36;
		}
		return points;
	}

	// sums the td widths of the first row, or returns the width taken from the table's class
	protected int firstRowWidth(int start, int end) throws Exception {
		int savedPos = reader.position();
		try {
			int columns = 0;
			int rows = 0;
			TableCell cell = new TableCell();
			for (reader.seek(start); reader.position() < end;) {
				// Opening tags are handled here; closing tags, comments, CDATA, declarations and
				// text are handled in the else branch, each of which moves the reader forward.
				if (reader.atTag()) {
					reader.consume("<");
					long name = reader.readName();
					if (Strings.strEqualsIgnoreCase(name, "tr")) {
						rows++;
						if (rows > 1) {
							return columns;
						}
					}
					else if (Strings.strEqualsIgnoreCase(name, "table"))
					{
						TableProperties props = new TableProperties();
						if (this.readTableWidthFromClass(props))
						{
							return props.getWidth();
						}
					}
					else if (Strings.strEqualsIgnoreCase(name, "td")) {
						// reset() clears the values left by the previous td before its attributes
						// are read.
						this.readCellAttributes(cell.reset(), 0);
						if(cell.getWidth() >= 0)
						{
							columns += cell.getWidth();
						}
					}
				} else {
					if (reader.startsWith("</")) {
						reader.consume("</");
						long name = reader.readName();
						reader.expect(">");
						if (Strings.strEqualsIgnoreCase(name, "tr"))
							return columns;
						continue;
					}
					if (reader.startsWith("<!--")) {
						reader.consume("<!--");
						reader.expect("->");
						continue;
					}
					if (reader.startsWith("<![CDATA[")) {
						reader.consume("<![CDATA[");
						reader.expect("]]>");
						continue;
					}
					if ((reader.startsWith("<?"))
							|| (reader.startsWith("<!"))) {
						reader.expect(">");
					} else
						reader.skipTo("<");
				}
			}
			return columns;
		} finally {
			// Restores the caller's reader position however the scan ends, including on
			// exceptions.
			reader.seek(savedPos);
		}
	}

	/**
	 * Appends one ColumnInfo per column of the first row and sets each column's left offset.
	 * Offsets are set through indexes from 0, so columns is expected to be empty. Cells inside a
	 * nested table are skipped by the inCell and nestedTable flags.
	 */
	protected void readColumnWidths(int start, int end,
			ArrayList<ColumnInfo> columns, int tableWidth) throws Exception {
		int savedPos = reader.position();
		try {
			int rows = 0;
			int columnCount = 0;
			boolean nestedTable = false;
			boolean inCell = false;
			boolean colSpanned = false;
			TableCell cell = new TableCell();
			ArrayList<Integer> widths = new ArrayList<Integer>();
			for (reader.seek(start); reader.position() < end;) {
				if (reader.atTag()) {
					reader.consume("<");
					long name = reader.readName();
					if (Strings.strEqualsIgnoreCase(name, "table")) {
						if (inCell) {
							// A table opened inside a td is nested; its rows and cells are ignored
							// until its </table>.
							nestedTable = true;
						}
					} else {
						if (Strings.strEqualsIgnoreCase(name, "tr")) {
							if (!nestedTable) {
								rows++;
								if (rows > 1) {
									// The second outer tr ends the first-row scan.
									break;
								}
							}
						} else if (Strings.strEqualsIgnoreCase(name, "td")) {
							if (!nestedTable) {
								this.readCellAttributes(cell.reset(), tableWidth);
								if (cell.getColSpan() > 1)
									colSpanned = true;
								columnCount += cell.getColSpan();
								widths.add(cell.getWidth());
								inCell = true;
							}
						} else
							reader.expect(">");
					}
					continue;
				}
				if (reader.startsWith("</")) {
					reader.consume("</");
					long name = reader.readName();
					reader.expect(">");
					if (Strings.strEqualsIgnoreCase(name, "tr")) {
						if (!nestedTable) {
							// The first outer </tr> ends the scan; a </tr> inside a nested table
							// does not.
							break;
						}
					}
					if (Strings.strEqualsIgnoreCase(name, "td")) {
						inCell = false;
					}
					if (Strings.strEqualsIgnoreCase(name, "table")) {
						nestedTable = false;
					}
				} else if (reader.startsWith("<!--")) {
					reader.consume("<!--");
					reader.expect("->");
				} else if (reader.startsWith("<![CDATA[")) {
					reader.consume("<![CDATA[");
					reader.expect("]]>");
				} else if ((reader.startsWith("<?"))
						|| (reader.startsWith("<!")))
					reader.expect(">");
				else {
					reader.skipTo("<");
				}
			}
			// with column spans in the first row the widths are resolved from the whole table
			if (colSpanned) {
				for (int i = 0; i < columnCount; i++) {
					columns.add(new ColumnInfo());
				}
				resolveColumnWidths(start, end, columns, tableWidth);
			} else {
				for (int i = 0; i < columnCount; i++) {
					ColumnInfo column = new ColumnInfo();
					column.setWidth(widths.get(i));
					columns.add(column);
				}
			}
			// Left offsets are running sums: widths 100, 50 and 80 give lefts 0, 100 and 150.
			int pixelLeft = 0;
			for (int i = 0; i < columnCount; i++) {
				columns.get(i).setLeft(pixelLeft);
				pixelLeft += columns.get(i).getWidth();
			}
		} finally {
			reader.seek(savedPos);
		}
	}

	/**
	 * Places every outer td of the whole table at its column and fills zero column widths. A
	 * single-column cell sets its column's width; a spanning cell is kept as pending until all but
	 * one of its columns are known. Throws ConversionException when a cell falls beyond the column
	 * count or a needed width is not positive.
	 */
	protected void resolveColumnWidths(int start, int end,
			ArrayList<ColumnInfo> columns, int tableWidth) throws Exception {
		// Pending spans keyed "startColumn,colSpan" with the spanning cell's width; a second span
		// with the same key replaces the first.
		HashMap<String, Integer> span = new HashMap<String, Integer>();
		int columnCount = columns.size();
		int savedPos = reader.position();
		try {
			int col = 0;
			int row = -1;
			int resolvedCols = 0;
			boolean nestedTable = false;
			boolean inCell = false;
			SpanMap spanMap = new SpanMap();
			TableCell cell = new TableCell();
			for (reader.seek(start); reader.position() < end;) {
				if (reader.atTag()) {
					reader.consume("<");
					long name = reader.readName();
					if (Strings.strEqualsIgnoreCase(name, "tr")) {
						// Rows are counted from -1, so the first tr is row 0.
						row++;
					} else if (Strings.strEqualsIgnoreCase(name, "table"))
					{
						if (inCell)
						{
							nestedTable = true;
						}
						else
						{
							TableProperties props = new TableProperties();
							// The outer table's tag is read only to step over its attributes; the
							// width is discarded.
							this.readTableWidth(props);
						}
					}
					else if (Strings.strEqualsIgnoreCase(name, "td")) {
						if (nestedTable) {
							continue;
						}
						this.readCellAttributes(cell.reset(), tableWidth);
						// first column of this row not covered by an earlier span
						int cellCol;
						// Placed cells mark their columns occupied, so this finds the first column
						// of the row not taken by an earlier cell or a row span from above.
						for (cellCol = col; cellCol < columnCount && spanMap.isOccupied(cellCol, row); cellCol++) {
						}
						if (cell.getColSpan() == 1) {
							if (columns.size() <= cellCol){
								throw new ConversionException("[ERR:01002]Fail to get the Width of TD. "
										+ "IndexOutOfBoundsException, Please contact the vendor. Position:" + reader.position());
							}
							// Only a column still at width 0 is set; a later cell in the same
							// column does not change it.
							if (columns.get(cellCol).getWidth() == 0) {
								if (cell.getWidth() <= 0){
									throw new ConversionException("[ERR:01001]Fail to get the Width of TD. "
											+ "Position:" + reader.position());
								}
								columns.get(cellCol).setWidth(cell.getWidth());
								resolvedCols++;
								// a pending span with a single unknown column now gives that column's width
								Iterator<String> itr = span.keySet().iterator();
								// Example: a span at column 0 of 2 with width 300 is pending; once
								// column 0 gets 100, column 1 is set to 300 - 100 = 200 and the
								// span is dropped.
								if (span.size() > 0) {
									LinkedList<String> keys = new LinkedList<String>();
									while (itr.hasNext()) {
										String key = itr.next();
										String[] vals = key.split(",");
										int startCol = Integer
												.parseInt(vals[0]);
										int colSpan = Integer
												.parseInt(vals[1]);
										int spanWidth = span.get(key);
										int unknownCount = 0;
										int knownWidth = 0;
										for (int k = startCol; k < startCol
												+ colSpan; k++) {
											if (columns.get(k).getWidth() == 0) {
												unknownCount++;
											} else {
												knownWidth += columns.get(k)
														.getWidth();
											}
										}

										if (unknownCount == 1) {
											for (int ks = startCol; ks < startCol
													+ colSpan; ks++) {
												if (columns.get(ks).getWidth() == 0) {
													columns.get(ks).setWidth(
															spanWidth
																	- knownWidth);
													keys.add(key);
													break;
												}
											}
										}

									}

									// Resolved keys are removed after iterating, so the key set is
									// not changed during its iteration.
									for (String key : keys)
										span.remove(key);
								}
							}
						} else {
							span.put(cellCol + "," + cell.getColSpan(),
									cell.getWidth());
						}
						// Columns are clamped to columnCount, rows are not; a rowspan of 3 marks
						// this row and the two below.
						for (int c = 0; c < cell.getColSpan() && cellCol + c < columnCount; c++) {
							for (int r = 0; r < cell.rowSpan; r++) {
								spanMap.markOccupied(cellCol + c, row + r);
							}
						}
						inCell = true;
					}
				} else {
					if (reader.startsWith("</")) {
						reader.consume("</");
						long name = reader.readName();
						reader.expect(">");
						if (Strings.strEqualsIgnoreCase(name, "tr")) {
							if (nestedTable) {
								continue;
							}
						}
						if (Strings.strEqualsIgnoreCase(name, "td")) {
							inCell = false;
						}
						if (Strings.strEqualsIgnoreCase(name, "table")) {
							nestedTable = false;
						}
						continue;
					}
					if (reader.startsWith("<!--")) {
						reader.consume("<!--");
						reader.expect("->");
						continue;
					}
					if (reader.startsWith("<![CDATA[")) {
						reader.consume("<![CDATA[");
						reader.expect("]]>");
						continue;
					}
					if ((reader.startsWith("<?"))
							|| (reader.startsWith("<!")))
						reader.expect(">");
					else
						reader.skipTo("<");
				}
				// Stops once every column has been set by a single-column cell; widths set from
				// spans are not counted here.
				if (resolvedCols == columnCount)
					break;
			}
		} finally {
			reader.seek(savedPos);
		}
	}

	/**
	 * Returns the index of an equal face already stored, or appends it; repeated faces share one
	 * index.
	 */
	protected int internFontFace(String face) {
		int index = fontFaces.indexOf(face);
		if (index >= 0) {
			return index;
		}
		fontFaces.add(face);
		return fontFaces.size() - 1;
	}

	/**
	 * A negative color gives "#000000" and a negative face index gives an empty face name;
	 * matchesStyle uses the same defaults.
	 */
	protected CssStyle toCssStyle(FontStyle font) {
		CssStyle style = new CssStyle();
		style.setSize(font.getSize());
		style.setBold(font.isBold());
		style.setItalic(font.isItalic());
		String color = "#000000";
		if (font.getColor() >= 0)
			color = this.writer.colorToHex(font.getColor());
		style.setColor(color);
		String fontFaceName = "";
		if (font.getFaceIndex() >= 0)
			fontFaceName = this.fontFaces.get(font.getFaceIndex());
		style.setFontFace(fontFaceName);
		return style;
	}

	/**
	 * Copies a parsed cell into a ReportCell anchored at the left top. The style is set only for a
	 * non-negative style index, and the image path only for img cells.
	 */
	protected ReportCell toReportCell(TableCell cell) {
		ReportCell rCell = new ReportCell();
		rCell.setAnchor(CellAnchor.citLeftTop);
		rCell.setText(cell.text);
		rCell.setLink(cell.link);
		if (cell.getStyleIndex() >= 0) {
			rCell.setStyle(this.cssStyles.get(cell.getStyleIndex()));
		}
		if (cell.getBackgroundColor() != -1) {
			rCell.setBackgroundColor(cell.getBackgroundColor());
		}
		rCell.setColSpan(cell.getColSpan());
		rCell.setRowSpan(cell.rowSpan);
		rCell.setAlign(cell.getAlign());
		rCell.setType(cell.type);
		rCell.setVerticalAlign(cell.getVerticalAlign());
		rCell.setWidth(cell.getWidth());
		rCell.setHeight(cell.height);
		if (cell.type == CellType.img)
			rCell.setImagePath(cell.imagePath);
		return rCell;
	}

	/**
	 * Searches cssStyles linearly with matchesStyle and appends a new style only when none
	 * matches, so equal fonts share one index.
	 */
	protected int findOrAddStyle(FontStyle font) {
		for (int i = 0; i < this.cssStyles.size(); i++) {
			if (matchesStyle(font, this.cssStyles.get(i))) {
				return i;
			}
		}
		CssStyle cssStyle = toCssStyle(font);
		this.cssStyles.add(cssStyle);
		return this.cssStyles.size() - 1;
	}

	/**
	 * Compares size, italic, bold, color as hex and face name, using the same defaults as
	 * toCssStyle, so a style made from a font always matches that font.
	 */
	protected boolean matchesStyle(FontStyle font, CssStyle style) {
		if (font.getSize() != style.getSize())
			return false;
		if (font.isItalic() != style.isItalic())
			return false;
		if (font.isBold() != style.isBold())
			return false;
		String color = "#000000";
		if (font.getColor() >= 0)
			color = writer.colorToHex(font.getColor());
		if (!color.equals(style.getColor())) {
			return false;
		}
		String fontFaceName = "";
		if (font.getFaceIndex() >= 0)
			fontFaceName = this.fontFaces.get(font.getFaceIndex());
		if (!fontFaceName.equals(style.getFontFace())) {
			return false;
		}
		return true;
	}

	// fills the visible rows covered by a row span with space holders
	protected void mergeSpannedCells() throws Exception {
		// Fills the grid's rows inside a row span with space-holder clones. Only rows with a
		// height above zero get a clone. Example: a cell at row 2 with rowSpan 3 and row 3 visible
		// places a clone at row 3 with rowSpan 2 + 3 - 3 = 2.
		computeColumnWidths();
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < columnCount; col++) {
				GridCell cell = cellGrid.getCell(col, row);
				// Cells with no text, space holders and single-row cells have nothing to fill.
				if ((cell.getText() == null) || (cell.getCellType() == CellType.spaceHold)
						|| (cell.getRowSpan() <= 1))
					continue;
				for (int r = row + 1; r < row + cell.getRowSpan() && r < rowCount; r++) {
					if (rowHeights[r].getSize() > 0) {
						GridCell blankCell = (GridCell) cell.clone();
						blankCell.setCellType(CellType.spaceHold);
						blankCell.setText("");
						blankCell.setRowSpan(row + cell.getRowSpan() - r);
						cellGrid.setCell(col, r, blankCell);
					}
				}

			}
		}
		// Row heights and column widths are computed again because the grid now holds the new
		// space-holder cells.
		computeRowHeights();
		computeColumnWidths();
	}
}
