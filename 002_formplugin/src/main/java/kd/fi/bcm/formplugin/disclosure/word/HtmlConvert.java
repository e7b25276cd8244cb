/*
 * Converts between rich-text editor HTML and a tree of Word node objects, in both directions, and
 * rewrites module placeholder elements inside such HTML. fromHtml parses the markup with jsoup and
 * walks the top-level children of body into paragraph, list-item and table nodes, flattening
 * nested inline formatting into text runs. toHtml walks a WordRootNode back into p, h, ul, ol and
 * table markup. No-break spaces travel as the literal placeholder text backslash-u00a0 followed by
 * a space, which the HTML side turns back into &nbsp;. Module placeholders are elements with class
 * bookmark and id, data-module-id and data-module-resultcode attributes; changeBookmarkElement,
 * replaceBookmark and getBookmarkEntitys work on these, and replaceBookmark can also build a table
 * of contents. The module property map passed to the constructor supplies module images during
 * fromHtml and receives their computed sizes.
 */
package kd.fi.bcm.formplugin.disclosure.word;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.util.TypeUtils;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordImageNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordModuleNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordPageBreakNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordParagraphNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordRootNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellBorder;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellBorders;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableRowNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTextNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTocNode;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlConvert {
	/**
	 * Shared by all instances; only the table builder and the image encoder log, and both log and
	 * carry on instead of throwing.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(HtmlConvert.class);

	/**
	 * Module properties keyed by module id, looked up when an img carries data-module-id; each
	 * match gets integer width and height written into its JSONObject during fromHtml, so the
	 * holder of the map sees those sizes.
	 */
	private Map<String, JSONObject> itemPropertyList = new LinkedHashMap<>(2);

	/**
	 * Starts with an empty property map, so every img is converted as a plain picture.
	 */
	public HtmlConvert() {
	}

	/**
	 * Keeps the caller's map itself, so the size updates made in createImageAndModuleNode are
	 * visible to the caller; null falls back to an empty map so lookups never fail.
	 */
	public HtmlConvert(Map<String, JSONObject> itemPropertyList) {
		this.itemPropertyList = itemPropertyList;
		if (this.itemPropertyList == null) {
			this.itemPropertyList = new LinkedHashMap<>(2);
		}
	}

	/**
	 * Returns an empty root of the given content type for null or empty HTML. Only direct children
	 * of body are visited: p, any two-letter tag (ul, ol, h1 to h6 and others), any tag starting
	 * with h, and table; anything else, such as a plain div, is dropped together with its content.
	 */
	public WordRootNode fromHtml(String html, int contentType) {
		WordRootNode rootNode = new WordRootNode(contentType);
		if (StringUtils.isEmpty(html)) {
			return rootNode;
		}
		// 替换&nbsp;，使生成word不会丢失空格
		html = html.replace("&nbsp;", "\\u00a0 ");
		Document doc = Jsoup.parse(html);
		Element body = doc.body();
		for (Element element : body.children()) {
			String tagName = element.tagName().toLowerCase();
			// A table-of-contents div (class exactly mce-toc, the form createToc writes) is
			// rewritten into a p holding one bookmark span with the div's id and module
			// attributes, so the generated heading list is discarded and the block travels as a
			// module placeholder paragraph.
			if ("div".equals(tagName) && StringUtils.isNotEmpty(element.attr("class"))
					&& "mce-toc".equals(element.attr("class"))) {
				String tocId = element.attr("id");
				String tocModuleId = element.attr("data-module-id");
				String tocResultCode = element.attr("data-module-resultcode");
				element.tagName("p");
				element.clearAttributes();
				Element span = new Element("span");
				span.attr("id", tocId);
				span.attr("class", "bookmark");
				span.attr("data-module-id", tocModuleId);
				span.attr("data-module-resultcode", tocResultCode);
				span.text("Table of Contents");
				element.html("");
				element.appendChild(span);
				// Refresh the tag name because the element is now a p and must take the paragraph
				// branch below.
				tagName = element.tagName().toLowerCase();
			}
			// Lists are tried first: fromParagraphNumId returns one paragraph per li when the
			// element is or contains a ul or ol; otherwise the whole element becomes a single
			// paragraph.
			if ("p".equals(tagName) || tagName.length() == 2 || tagName.startsWith("h")) {
				List<WordParagraphNode> paragraphNodes = fromParagraphNumId(element);
				if (paragraphNodes.size() == 0) {
					WordParagraphNode paragraphNode = createWordParagraph(element, tagName);
					paragraphNodes.add(paragraphNode);
				}
				if (paragraphNodes.size() > 0) {
					rootNode.getChilds().addAll(paragraphNodes);
				}
			} else if ("table".equals(tagName)) {
				// A table without a direct tbody child yields null and is left out.
				WordTableNode tableNode = createTableNode(element);
				if (tableNode != null) {
					rootNode.getChilds().add(tableNode);
				}
			}
		}
		return rootNode;
	}

	/**
	 * Builds rows only from the direct children of the first direct tbody, so thead and tfoot rows
	 * are not read. An optional caption becomes an extra borderless first row; widths, heights and
	 * spans come from inline styles and attributes and are scaled into node units.
	 */
	private WordTableNode createTableNode(Element element) {
		WordTableNode tableNode = new WordTableNode();
		Element tbody = element.children().stream().filter(m -> "tbody".equalsIgnoreCase(m.tagName())).findFirst()
				.orElse(null);
		if (tbody == null) {
			return null;
		}
		setCommonElementAttribute(tableNode, element);
		Element caption = element.children().stream().filter(m -> "caption".equalsIgnoreCase(m.tagName())).findFirst()
				.orElse(null);
		// The caption becomes a first row of fixed height 294 whose single cell spans the column
		// count of the first tbody row, adding up colspans: cells td and td colspan=3 give 1 + 3 =
		// 4. With an empty tbody the span stays unset.
		if (caption != null) {
			WordTableRowNode rowNode = new WordTableRowNode();
			rowNode.setHeight(294);
			WordTableCellNode cellNode = new WordTableCellNode();
			int cellMaxCount = 0;
			if (tbody.children().size() > 0) {
				for (Element cellElement : tbody.children().first().children()) {
					int colSpan = TypeUtils.convertValueToInt(cellElement.attr("colspan"));
					if (colSpan > 1) {
						cellMaxCount += colSpan;
					} else {
						cellMaxCount += 1;
					}
				}
			}
			if (cellMaxCount > 0) {
				cellNode.setColumnSpan(cellMaxCount);
			}
			// 无边框
			WordTableCellBorders headCellBorders = new WordTableCellBorders();
			headCellBorders.getLeft().setType(WordConstants.WordBorderType.None.getType());
			headCellBorders.getRight().setType(WordConstants.WordBorderType.None.getType());
			headCellBorders.getTop().setType(WordConstants.WordBorderType.None.getType());
			headCellBorders.getBottom().setType(WordConstants.WordBorderType.None.getType());
			cellNode.setBorders(headCellBorders);
			rowNode.getChilds().add(cellNode);
			WordParagraphNode paragraphNode = new WordParagraphNode();
			paragraphNode.setAlignment(ParagraphAlignment.CENTER);
			cellNode.getChilds().add(paragraphNode);
			createTextNodeList(paragraphNode, caption, null);
			tableNode.getChilds().add(rowNode);
		}

		double tableWidth = 540;// 默认540
		// Only a non-percentage style width replaces the 540 default; a percentage table width is
		// ignored here, while percentage cell widths below are resolved against this value.
		Map<String, String> tableStyleData = fromStyle(element.attr("style"));
		if (tableStyleData.containsKey("width") && !tableStyleData.get("width").contains("%")) {
			double width = convertHtmlLength(tableStyleData.get("width"));
			if (width > 0) {
				tableWidth = width;
			}
		}
		// The border attribute is used only to fill in a missing cell border-width further down.
		double tableBorder = TypeUtils.convertValueToDoule(element.attr("border"));
		Object tableAlignment = tableStyleData.get("float");
		// float center maps to alignment 2 and right to 3, the codes toTableHtml turns back into
		// auto margins or float right; any other value keeps the node's default.
		if ("center".equals(tableAlignment)) {
			tableNode.setAlignment(2);
		} else if ("right".equals(tableAlignment)) {
			tableNode.setAlignment(3);
		}
		for (Element rowElement : tbody.children()) {
			WordTableRowNode rowNode = new WordTableRowNode();
			Map<String, String> rowStyleData = fromStyle(rowElement.attr("style"));
			// Row height has its unit stripped and is multiplied by 14: height:20px gives 280; a
			// zero or unparsable height leaves the default.
			if (rowStyleData.containsKey("height")) {
				double height = convertHtmlLength(rowStyleData.get("height"));
				if (height > 0) {
					rowNode.setHeight(height * 14);
				}
			}
			for (Element cellElement : rowElement.children()) {
				Map<String, String> cellStyleData = fromStyle(cellElement.attr("style"));
				WordTableCellNode cellNode = new WordTableCellNode();
				// The colour is stored without its leading #, so #ffcc00 becomes ffcc00; fromStyle
				// has already lower-cased it.
				if (cellStyleData.containsKey("background-color")) {
					String hightlightColor = cellStyleData.get("background-color").replace("#", "");
					if (StringUtils.isNotEmpty(hightlightColor)) {
						cellNode.setHightlightColor(hightlightColor);
					}
				}
				// Each cell gets exactly one paragraph: alignment and indent come from its first
				// direct p child, the cell's own text-align then overrides with center or right,
				// and createTextNodeList pours all of the cell's text, across every nested p, into
				// that one paragraph.
				WordParagraphNode paragraphNode = createWordCellParagraph(cellElement);
				String textAlign = cellStyleData.get("text-align");
				if ("center".equalsIgnoreCase(textAlign)) {
					paragraphNode.setAlignment(ParagraphAlignment.CENTER);
				} else if ("right".equalsIgnoreCase(textAlign)) {
					paragraphNode.setAlignment(ParagraphAlignment.RIGHT);
				}
				cellNode.getChilds().add(paragraphNode);
				createTextNodeList(paragraphNode, cellElement, null);

				// Percentage widths are taken of the table width, other widths read as lengths,
				// and the result is multiplied by 20: width:25% in a 540 table gives 135, stored
				// as 2700.
				if (cellStyleData.containsKey("width")) {
					double cellWidth = 0;
					if (cellStyleData.get("width").contains("%")) {
						cellWidth = TypeUtils.convertValueToDoule(cellStyleData.get("width").replace("%", "")) * 0.01
								* tableWidth;
					} else {
						cellWidth = convertHtmlLength(cellStyleData.get("width"));
					}
					if (cellWidth > 0) {
						cellNode.setWidth(cellWidth * 20);
					}
				}

				// Missing spans or spans of 1 or less leave the node defaults.
				int rowSpan = TypeUtils.convertValueToInt(cellElement.attr("rowspan"));
				if (rowSpan > 1) {
					cellNode.setRowSpan(rowSpan);
				}
				int colSpan = TypeUtils.convertValueToInt(cellElement.attr("colspan"));
				if (colSpan > 1) {
					cellNode.setColumnSpan(colSpan);
				}
				// A table border attribute other than 0 or 1 becomes the cell's border-width when
				// the cell style has none, so border=3 yields border-width 3.0 and, after halving
				// in createWordCellBordersSingle, a width of 1.5.
				if (cellStyleData.get("border-width") == null && tableBorder > 0 && tableBorder != 1) {
					cellStyleData.put("border-width", String.valueOf(tableBorder));
				}
				cellNode.setBorders(createWordCellBorders(cellStyleData));

				if (cellNode != null) {
					rowNode.getChilds().add(cellNode);
				}
			}
			tableNode.getChilds().add(rowNode);
		}
		return tableNode;
	}

	/**
	 * A style with no key starting with border- keeps the default borders object, which
	 * toTableCellBorderStyles recognises through isDefault and skips; otherwise all four sides are
	 * filled from side-specific or shorthand properties.
	 */
	private WordTableCellBorders createWordCellBorders(Map<String, String> cellStyleData) {
		WordTableCellBorders borders = new WordTableCellBorders();
		if (cellStyleData == null || cellStyleData.size() == 0) {
			return borders;
		}
		String firstKey = cellStyleData.keySet().stream().filter(m -> m.startsWith("border-")).findFirst().orElse(null);
		if (StringUtils.isEmpty(firstKey)) {
			return borders;
		}
		createWordCellBordersSingle(cellStyleData, borders.getLeft(), "left");
		createWordCellBordersSingle(cellStyleData, borders.getRight(), "right");
		createWordCellBordersSingle(cellStyleData, borders.getTop(), "top");
		createWordCellBordersSingle(cellStyleData, borders.getBottom(), "bottom");
		return borders;
	}

	/**
	 * Side-specific properties win over shorthands. A style of none sets only the type and leaves
	 * colour and width untouched; dashed and dotted map to their types and any other or missing
	 * style becomes solid.
	 */
	private void createWordCellBordersSingle(Map<String, String> cellStyleData, WordTableCellBorder border,
			String tag) {
		if (cellStyleData == null) {
			return;
		}
		String style = cellStyleData.get("border-" + tag + "-style");
		if (StringUtils.isEmpty(style)) {
			style = cellStyleData.get("border-style");
		}
		if (!StringUtils.isEmpty(style) && style.equals("none")) {
			border.setType(WordConstants.WordBorderType.None.getType());
		} else {
			String color = cellStyleData.get("border-" + tag + "-color");
			if (StringUtils.isEmpty(color)) {
				color = cellStyleData.get("border-color");
				if (StringUtils.isNotEmpty(color)) {
					// A shorthand colour list is split on spaces: with two or three values top and
					// bottom take the first and left and right the second; with four or more they
					// are read as top, right, bottom, left. border-color: red blue gives red top
					// and bottom, blue left and right, and a single value applies to every side.
					String[] colors = color.split(" ");
					if (colors.length > 1 && colors.length < 4) {
						if ("left".equals(tag) || "right".equals(tag)) {
							color = colors[1];
						} else {
							color = colors[0];
						}
					} else if (colors.length >= 4) {
						if ("right".equals(tag)) {
							color = colors[1];
						} else if ("bottom".equals(tag)) {
							color = colors[2];
						} else if ("left".equals(tag)) {
							color = colors[3];
						} else {
							color = colors[0];
						}
					}
				}
			}
			if (StringUtils.isNotEmpty(color)) {
				border.setColor(color);
			}

			String width = cellStyleData.get("border-" + tag + "-width");
			if (StringUtils.isEmpty(width)) {
				width = cellStyleData.get("border-width");
			}
			// The width string is converted as it stands and halved; toTableCellBorderStyle
			// doubles it again, so a border-width of 2 is stored as 1.0 and written back as 2px.
			border.setWidth(TypeUtils.convertValueToDoule(width) / 2);

			if ("dashed".equalsIgnoreCase(style)) {
				border.setType(WordConstants.WordBorderType.Dashed.getType());
			} else if ("dotted".equalsIgnoreCase(style)) {
				border.setType(WordConstants.WordBorderType.Dotted.getType());
			} else {
				border.setType(WordConstants.WordBorderType.Solid.getType());
			}
		}
	}

	/**
	 * Only the first direct p child is examined, so text placed directly in the cell does not
	 * affect alignment or indent. Padding-left is turned into characters at 40 per character with
	 * integer division, so padding-left: 100px gives 2, and any positive result is kept.
	 */
	private WordParagraphNode createWordCellParagraph(Element cellElement) {
		WordParagraphNode paragraphNode = new WordParagraphNode();
		Element p = null;
		for (Node node : cellElement.childNodes()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element element = (Element) node;
			if ("p".equals(element.tagName())) {
				p = element;
				break;
			}
		}
		if (p != null) {
			Map<String, String> style = fromStyle(p.attr("style"));
			String leftStr = style.get("padding-left");
			if (StringUtils.isNotEmpty(leftStr)) {
				int leftChars = TypeUtils.convertValueToInt(removeHtmlLengthTag(leftStr)) / 40;
				if (leftChars > 0) {
					paragraphNode.setLeftChars(leftChars);
				}
			}
			paragraphNode.setAlignment(fromParagraphAlignment(p));
		}
		return paragraphNode;
	}

	/**
	 * Heading tags set the title style (h2 gives 2), and padding-left is converted at 40 pixels
	 * per character as for cells, except that a result of 1 is not kept here: 40px sets nothing,
	 * 80px gives 2.
	 */
	private WordParagraphNode createWordParagraph(Element element, String tagName) {
		WordParagraphNode paragraphNode = new WordParagraphNode();
		paragraphNode.setAlignment(fromParagraphAlignment(element));
		paragraphNode.setTitleStyle(fromParagraphHtmlTag(tagName));
		Map<String, String> style = fromStyle(element.attr("style"));
		String paddingLeft = style.get("padding-left");
		if (StringUtils.isNotEmpty(paddingLeft)) {
			int leftChar = TypeUtils.convertValueToInt(removeHtmlLengthTag(paddingLeft)) / 40;
			if (leftChar > 1) {
				paragraphNode.setLeftChars(leftChar);
			}
		}
		createTextNodeList(paragraphNode, element, null);
		// A pagebreak comment anywhere in the element's HTML adds a trailing run with a page-break
		// child, the same marker toPageBreakHtml writes back; its position within the text is not
		// kept.
		if (element.html().contains("<!-- pagebreak -->")) {
			WordNode textNode = new WordTextNode();
			textNode.getChilds().add(new WordPageBreakNode());
			paragraphNode.getChilds().add(textNode);
		}
		return paragraphNode;
	}

	/**
	 * Walks the subtree depth-first, emitting one run per non-empty text node and one per
	 * childless element such as img, input or br. Inline formatting travels in parentStyle: the
	 * flags strong, italic, sup and sub set to 1, and span holding the accumulated inline style
	 * string.
	 */
	private void createTextNodeList(WordParagraphNode paragraphNode, Node parent, Map<String, String> parentStyle) {
		// Snapshot of the inherited style on entry, so keys that a child element pushes can be put
		// back or removed after its subtree is done instead of leaking to its siblings.
		Map<String, String> oldParentStyle = new HashMap<>(2);
		if (parentStyle == null) {
			parentStyle = new HashMap<>(2);
		}
		for (Map.Entry<String, String> entry : parentStyle.entrySet()) {
			oldParentStyle.put(entry.getKey(), entry.getValue());
		}
		for (Node node : parent.childNodes()) {
			if (node instanceof TextNode) {
				String text = ((TextNode) node).text();
				if (StringUtils.isNotEmpty(text)) {
					// Bare text is wrapped in a fresh span so createTextNode can treat it like an
					// element; that span has no style of its own, so only inherited formatting
					// applies.
					Element textElement = new Element("span");
					textElement.text(text);
					WordNode textNode = createTextNode(textElement, parentStyle);
					if (textNode != null) {
						paragraphNode.getChilds().add(textNode);
					}
				}
			} else if (node instanceof Element) {
				Element element = (Element) node;
				List<String> removeKeys = new ArrayList<>(2);
				// strong sets the bold flag and also adds its own style attribute to the span
				// chain; em, sup and sub only set flags and their style attributes are not read.
				if ("strong".equalsIgnoreCase(element.tagName())) {
					parentStyle.put("strong", "1");
					removeKeys.add("strong");
					createTextNodeListForSpan(element, parentStyle, removeKeys);
				} else if ("em".equalsIgnoreCase(element.tagName())) {
					parentStyle.put("italic", "1");
					removeKeys.add("italic");
				} else if ("sup".equalsIgnoreCase(element.tagName())) {
					parentStyle.put("sup", "1");
					removeKeys.add("sup");
				} else if ("sub".equalsIgnoreCase(element.tagName())) {
					parentStyle.put("sub", "1");
					removeKeys.add("sub");
				} else if ("span".equalsIgnoreCase(element.tagName())) {
					createTextNodeListForSpan(element, parentStyle, removeKeys);
				}
				// An element with children is recursed into, and afterwards each key it pushed is
				// restored to its value on entry or removed; an element without children becomes a
				// run of its own.
				if (element.childNodes().size() > 0) {
					createTextNodeList(paragraphNode, element, parentStyle);
					for (String key : removeKeys) {
						if (oldParentStyle.containsKey(key)) {
							parentStyle.put(key, oldParentStyle.get(key));
						} else {
							parentStyle.remove(key);
						}
					}
				} else {
					WordNode textNode = createTextNode(element, parentStyle);
					if (textNode != null) {
						paragraphNode.getChilds().add(textNode);
					}
				}
			}
		}
	}

	/**
	 * Appends the element's style after any inherited span style, separated by a semicolon, so
	 * inner declarations win because fromStyle keeps the last value per name: outer color:red and
	 * inner color:blue give color:red;color:blue, read as blue. Registers span in removeKeys so
	 * the caller restores the outer chain afterwards.
	 */
	private static void createTextNodeListForSpan(Element element, Map<String, String> parentStyle,
			List<String> removeKeys) {
		if (element == null) {
			return;
		}
		String spanStypleStr = element.attr("style");
		if (parentStyle.get("span") != null) {
			spanStypleStr = parentStyle.get("span") + ";" + (spanStypleStr == null ? "" : spanStypleStr);
		}
		parentStyle.put("span", spanStypleStr);
		removeKeys.add("span");
	}

	/**
	 * Merges the inherited span styles with the element's own style, own last so it wins, into one
	 * text run; bold, italic, sup and sub come only from the flags in parentStyle.
	 */
	private WordTextNode createTextNode(Element element, Map<String, String> parentStyle) {
		WordTextNode textNode = new WordTextNode();
		String stypleStr = parentStyle.get("span") == null ? "" : parentStyle.get("span");
		if (element.attr("style") != null) {
			stypleStr += ";" + element.attr("style");
		}
		Map<String, String> style = fromStyle(stypleStr);
		String fontfamily = style.get("font-family");
		String fontSizeStr = style.get("font-size");
		String fontColorStr = style.get("color");
		String hightlightColorStr = style.get("background-color");

		boolean isBold = "1".equals(parentStyle.get("strong"));
		boolean isItalic = "1".equals(parentStyle.get("italic"));

		boolean isSup = "1".equals(parentStyle.get("sup"));
		boolean isSub = "1".equals(parentStyle.get("sub"));

		// text-decoration is read with the multi-value parser, which joins repeated names, so an
		// underlined outer span around a struck-through inner span gives underline;line-through
		// and sets both flags.
		Map<String, String> mutilValueStyle = fromStyleForMutilValue(stypleStr);
		boolean isStrikeThrough = mutilValueStyle.get("text-decoration") == null ? false
				: mutilValueStyle.get("text-decoration").contains("line-through");
		boolean underline = mutilValueStyle.get("text-decoration") == null ? false
				: mutilValueStyle.get("text-decoration").contains("underline");

		setCommonNodeProperty(element, textNode);
		if (fontfamily == null) {
			fontfamily = "";
		}
		// The comma-separated family list is tried in order against FromHtmlFontFamilys and the
		// first known name replaces the whole value; if none matches, the raw list is kept.
		// Entries are not trimmed, so a name after a comma and space is looked up with its leading
		// space.
		for (String f : fontfamily.split(",")) {
			if (WordConstants.FromHtmlFontFamilys.containsKey(f)) {
				fontfamily = WordConstants.FromHtmlFontFamilys.get(f);
				break;
			}
		}
		if (StringUtils.isNotEmpty(fontfamily)) {
			textNode.setFontFamily(fontfamily);
		}

		double fontSize = createTextNodeFont(fontSizeStr);
		if (fontSize > 0) {
			textNode.setFontSize(fontSize);
		}
		// 颜色转成16进制
		textNode.setFontColor(ColorStyleHelper.getHexadecimalColor(fontColorStr));
		textNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColorStr));
		textNode.setBold(isBold);
		textNode.setItalic(isItalic);
		textNode.setStrikeThrough(isStrikeThrough);
		textNode.setUnderline(underline);
		// Superscript is applied last, so an element flagged both sub and sup ends up superscript.
		if (isSub) {
			textNode.setVerticalAlignment("subscript");
		}
		if (isSup) {
			textNode.setVerticalAlignment("superscript");
		}
		textNode.setContent(convertToWordNodeText(element.text()));

		String instrText = fromInstrText(element);
		textNode.setInstrText(instrText);

		// An input.bookmark button is a module placeholder: its id is recorded as a bookmark key,
		// which later makes isModule true in toTextHtml, and its value replaces the element text
		// as content.
		if ("input".equalsIgnoreCase(element.tagName()) && "bookmark".equalsIgnoreCase(element.attr("class"))
				&& "button".equalsIgnoreCase(element.attr("type"))) {
			String id = element.attr("id");
			if (StringUtils.isNotEmpty(id)) {
				textNode.getBookMarkKeys().add(id);
			}
			String value = element.attr("value");
			if (StringUtils.isNotEmpty(value)) {
				textNode.setContent(convertToWordNodeText(value));
			}
		}

		// Image and module nodes become children of the run; select also matches the element
		// itself, so a childless img reached here yields exactly one child.
		List<WordNode> images = createImageAndModuleNode(element);
		if (images.size() > 0) {
			textNode.getChilds().addAll(images);
		}
		return textNode;
	}

	/**
	 * Strips the unit and maps the number through SimsunFontConvertMap; a size with no entry is
	 * kept as it is, and a missing size gives 0, which the caller ignores.
	 */
	private double createTextNodeFont(String fontSizeStr) {
		if (fontSizeStr == null) {
			fontSizeStr = "";
		}
		double fontSize = convertHtmlLength(fontSizeStr);
		Double realFontSize = WordConstants.SimsunFontConvertMap.get(fontSize);
		if (realFontSize == null) {
			realFontSize = fontSize;// 如果没匹配到，先用原始值，
		}
		return realFontSize;
	}

	/**
	 * The default size is 530 by 300 when width or height is missing or not positive.
	 */
	private List<WordNode> createImageAndModuleNode(Element element) {
		List<WordNode> imageNodes = new ArrayList<>(2);
		Elements images = element.select("img");
		for (Element img : images) {
			double width = TypeUtils.convertValueToDoule(img.attr("width"));
			if (width <= 0) {
				width = 530;
			}
			double height = TypeUtils.convertValueToDoule(img.attr("height"));
			if (height <= 0) {
				height = 300;
			}

			// An img whose non-empty data-module-id has an entry in itemPropertyList becomes a
			// module node with pixel sizes divided by 35.3, and those sizes, truncated to int, are
			// written into the shared property object: 706 wide gives 20.0 and stores 20.
			String moduleId = img.attr("data-module-id");
			JSONObject itemProperty = itemPropertyList.get(moduleId);
			if (StringUtils.isNotEmpty(moduleId) && itemProperty != null) {
				WordModuleNode moduleNode = new WordModuleNode();
				moduleNode.setWidth(width / 35.3);
				moduleNode.setHeight(height / 35.3);
				itemProperty.put("width", (int) moduleNode.getWidth());
				itemProperty.put("height", (int) moduleNode.getHeight());

				moduleNode.setModuleProperties(itemPropertyList.get(moduleId));
				setCommonNodeProperty(img, moduleNode);
				imageNodes.add(moduleNode);
			} else {
				// Any other img becomes a picture: src is first decoded as base64 data and only
				// when that yields null is it read as a URL; if both fail the node has no data.
				// Sizes are divided by 1.28, so the 530 default becomes 414.0625.
				WordImageNode imageNode = new WordImageNode();
				imageNode.setName("");
				String srcData = img.attr("src");
				if (StringUtils.isNotEmpty(srcData)) {

					byte[] fileData = DisclosureFileHelper.base64ConvertToBytes(srcData);
					if (fileData == null) {
						fileData = DisclosureFileHelper.urlConvertToBytes(srcData);
					}
					if (fileData != null) {
						imageNode.setData(fileData);
					}
				}
				imageNode.setWidth(width / 1.28);
				imageNode.setHeight(height / 1.28);
				imageNode.setDescription(img.attr("alt"));
				setCommonNodeProperty(img, imageNode);
				imageNodes.add(imageNode);
			}
		}

		return imageNodes;
	}

	/**
	 * Copies id, data-module-id and data-module-resultcode from the HTML element onto the node
	 * when present; setCommonElementAttribute does the reverse when writing HTML, so these
	 * attributes survive a round trip.
	 */
	private void setCommonNodeProperty(Element item, WordNode node) {
		if (StringUtils.isNotEmpty(item.attr("id"))) // bookmark id
		{
			node.setId(item.attr("id"));
		}
		if (StringUtils.isNotEmpty(item.attr("data-module-id"))) // module id
		{
			node.setDataModeuleId(item.attr("data-module-id"));
		}
		if (StringUtils.isNotEmpty(item.attr("data-module-resultcode"))) // module resultcode
		{
			node.setDataModeuleResultCode(item.attr("data-module-resultcode"));
		}
	}

	private String fromInstrText(Element element) {
		String instrText = "";
		return instrText;
	}

	/**
	 * Only the first ul found in document order is used, the element itself included, and ol is
	 * looked at only when there is no ul at all. Each li anywhere under that list becomes one
	 * paragraph in document order. A fresh global id is drawn per call, so all items of one
	 * ordered list share the numbering id ol- plus that id, while all unordered items share ul.
	 */
	private List<WordParagraphNode> fromParagraphNumId(Element element) {
		String id = String.valueOf(GlobalIdUtil.genGlobalLongId());
		List<WordParagraphNode> paragraphNodes = new ArrayList<>(2);

		String parentTag = "ul";
		Element ul = element.select(parentTag).first();
		if (ul == null) {
			parentTag = "ol";
			ul = element.select("ol").first();
		}
		if (ul == null) {
			return paragraphNodes;
		}
		if (ul.children().size() == 0) {
			return paragraphNodes;
		}

		Elements liElements = ul.select("li");
		// 计算每个li的嵌套层级
		Map<Element, Integer> elementMap = new LinkedHashMap<>(2);
		// The level counts ancestors between the li and the root list that carry the same list
		// tag: a top-level li gives 0, and the inner li of ul > li > ul > li gives 1. Nested lists
		// of the other tag add no level.
		for (Element li : liElements) {
			Element liParent = li.parent();
			int level = 0;
			while (true) {
				if (liParent == null || ul.equals(liParent)) {
					break;
				}
				if (parentTag.equals(liParent.tagName())) {
					level++;
				}
				liParent = liParent.parent();
				if (liParent == null) {
					break;
				}
			}
			elementMap.put(li, level);
		}
		for (Map.Entry<Element, Integer> entry : elementMap.entrySet()) {
			// 需要重新创建下元素
			Element copyLi = new Element("li");
			// Children are iterated over a copy because appendChild moves each node out of the
			// original li. Nested lists of the same tag are left behind, since their items have
			// their own entries and would otherwise be emitted twice.
			for (Node child : new ArrayList<>(entry.getKey().childNodes())) {
				if (child instanceof Element && parentTag.equals(((Element) child).tagName())) {
					continue;
				}
				copyLi.appendChild(child);
			}
			WordParagraphNode paragraphNode = createWordParagraph(copyLi, copyLi.tagName());
			if (paragraphNode != null) {
				if ("ol".equals(parentTag)) {
					paragraphNode.setNumIdStr("ol-" + id);
				} else {
					paragraphNode.setNumIdStr("ul");
				}
				// Level 0 keeps the default left; toListHtml rebuilds one wrapper list per level
				// from this value.
				if (entry.getValue() > 0) {
					paragraphNode.setLeft(entry.getValue());
				}
				paragraphNodes.add(paragraphNode);
			}
		}
		return paragraphNodes;
	}

	/**
	 * Returns the digits of an h tag as the title style, h3 giving 3; tags not starting with h,
	 * such as p or li, give 0, and negative results are clamped to 0.
	 */
	private int fromParagraphHtmlTag(String tagName) {
		int titleStyle = 0;
		if (tagName.startsWith("h") && tagName.length() > 1) {
			titleStyle = TypeUtils.convertValueToInt(tagName.replace("h", ""));
		}
		if (titleStyle < 0) {
			titleStyle = 0;
		}
		return titleStyle;
	}

	/**
	 * Only exactly center, right and justify change the default left; justify maps to BOTH, which
	 * toParagraphAlignment turns back into justify.
	 */
	private ParagraphAlignment fromParagraphAlignment(Element child) {
		ParagraphAlignment paragraphAlignment = ParagraphAlignment.LEFT;
		Map<String, String> style = fromStyle(child.attr("style"));
		if (style.containsKey("text-align")) {
			String alignmentStr = style.get("text-align");
			if ("center".equals(alignmentStr)) {
				paragraphAlignment = ParagraphAlignment.CENTER;
			} else if ("right".equals(alignmentStr)) {
				paragraphAlignment = ParagraphAlignment.RIGHT;
			} else if ("justify".equals(alignmentStr)) {
				paragraphAlignment = ParagraphAlignment.BOTH;
			}
		}
		return paragraphAlignment;
	}

	/**
	 * Splits an inline style on semicolons into lower-cased, trimmed name-value pairs in order;
	 * items without a colon or starting with one are skipped, and a repeated name keeps its last
	 * value. "Color: Red; width:10px" gives color=red and width=10px, and null or empty input
	 * gives an empty map.
	 */
	private Map<String, String> fromStyle(String styleStr) {
		Map<String, String> styleData = new LinkedHashMap<>(2);
		if (!StringUtils.isNotEmpty(styleStr)) {
			return styleData;
		}

		String[] array = styleStr.split(";");
		for (String item : array) {
			item = item.toLowerCase();
			if (StringUtils.isNotEmpty(item)) {
				int index = item.indexOf(":");
				if (index > 0) {
					styleData.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
				}
			}
		}
		return styleData;
	}

	/**
	 * Same parsing as fromStyle, but a repeated name has its values joined with a semicolon
	 * instead of overwritten: text-decoration:underline;text-decoration:line-through gives
	 * underline;line-through.
	 */
	private Map<String, String> fromStyleForMutilValue(String styleStr) {
		Map<String, String> styleData = new LinkedHashMap<>(2);
		if (!StringUtils.isNotEmpty(styleStr)) {
			return styleData;
		}

		String[] array = styleStr.split(";");
		for (String item : array) {
			item = item.toLowerCase();
			if (StringUtils.isNotEmpty(item)) {
				int index = item.indexOf(":");
				if (index > 0) {
					String key = item.substring(0, index).trim();
					String value = item.substring(index + 1).trim();
					if (styleData.containsKey(key)) {
						value = styleData.get(key) + ";" + value;
					}
					styleData.put(key, value);
				}
			}
		}
		return styleData;
	}

	/**
	 * Returns an empty string for a null or childless root. Only paragraph and table nodes at the
	 * top level are written, in order, into a fresh body, and the placeholder in the serialized
	 * markup becomes &nbsp;.
	 */
	public String toHtml(WordRootNode rootNode) {
		if (rootNode == null || rootNode.getChilds().size() == 0) {
			return "";
		}
		Document doc = Jsoup.parse("");
		Element body = doc.body();

		for (WordNode node : rootNode.getChilds()) {
			if (node.getType() == WordConstants.WordNodeType.Paragraph.getType()) {
				WordParagraphNode paragraph = (WordParagraphNode) node;
				if (paragraph != null) {
					toParagraphHtml(paragraph, body);
				}
			} else if (node.getType() == WordConstants.WordNodeType.Table.getType()) {
				WordTableNode table = (WordTableNode) node;
				if (table != null) {
					toTableHtml(table, body);
				}
			}
		}

		return this.convertToHtmlBody(body.html());
	}

	/**
	 * Appends the table to parent before filling it and returns it; any exception is logged and
	 * the partly built table, already attached, is still returned.
	 */
	private Element toTableHtml(WordTableNode tableNode, Element parent) {
		Element table = new Element("table");
		try {
			Map<String, String> tableStyleData = new LinkedHashMap<>(2);
			tableStyleData.put("border-collapse", "collapse");
			tableStyleData.put("border-style", "none");

			// A width of zero or less falls back to a near-full percentage width; otherwise
			// getHtmlWidth is written in px.
			if (tableNode.getWidth() <= 0) {
				tableStyleData.put("width", "99.7797%");
			} else {
				tableStyleData.put("width", tableNode.getHtmlWidth() + "px");
			}

			if (tableNode.getAlignment() == 2) {
				tableStyleData.put("float", "none");
				tableStyleData.put("margin-left", "auto");
				tableStyleData.put("margin-right", "auto");
			} else if (tableNode.getAlignment() == 3) {
				tableStyleData.put("float", "right");
				tableStyleData.put("margin-left", "auto");
				tableStyleData.put("margin-right", "auto");
			}
			setCommonElementAttribute(tableNode, table);
			table.attr("style", toStyle(tableStyleData));
			// border=1 is written on every table, and since fromHtml treats a border of 1 as no
			// override, it adds no cell border widths when the markup is read back.
			table.attr("border", "1");
			// Only a table carrying both an id and a module id is marked as a bookmark, so
			// replaceBookmark and getBookmarkEntitys will pick it up.
			if (StringUtils.isNotEmpty(tableNode.getId()) && StringUtils.isNotEmpty(tableNode.getDataModeuleId())) {
				table.attr("class", "bookmark");
			}
			parent.appendChild(table);
			parent = table;
			Element tbody = new Element("tbody");
			parent.appendChild(tbody);
			// row
			for (int rowIndex = 0; rowIndex < tableNode.getChilds().size(); rowIndex++) {
				WordTableRowNode rowNode = (WordTableRowNode) tableNode.getChilds().get(rowIndex);
				if (rowNode != null) {
					Element tr = new Element("tr");
					Map<String, String> rowStyleData = new LinkedHashMap<>(2);
					if (rowNode.getHeight() > 0) {
						rowStyleData.put("height", rowNode.getHtmlHeight() + "px");
					}
					if (rowStyleData.size() > 0) {
						tr.attr("style", toStyle(rowStyleData));
					}
					tbody.appendChild(tr);
					for (int cellIndex = 0; cellIndex < rowNode.getChilds().size(); cellIndex++) {
						WordTableCellNode cellNode = (WordTableCellNode) rowNode.getChilds().get(cellIndex);
						if (cellNode != null) {
							Element td = new Element("td");
							Map<String, String> cellStyleData = new LinkedHashMap<>(2);
							if (StringUtils.isNotEmpty(cellNode.getFontColor())) {
								cellStyleData.put("color", cellNode.getFontColor());
							}
							if (StringUtils.isNotEmpty(cellNode.getHightlightColor())) {
								cellStyleData.put("background-color", cellNode.getHightlightColor());
							}
							// A width of zero is written as well; only negative widths are left
							// out.
							if (cellNode.getWidth() >= 0) {
								cellStyleData.put("width", cellNode.getHtmlWidth() + "px");
							}
							cellStyleData.putAll(toTableCellBorderStyles(cellNode));

							if (cellStyleData.size() > 0) {
								td.attr("style", toStyle(cellStyleData));
							}
							if (cellNode.getColumnSpan() > 1) {
								td.attr("colspan", String.valueOf(cellNode.getColumnSpan()));
							}
							if (cellNode.getRowSpan() > 1) {
								td.attr("rowspan", String.valueOf(cellNode.getRowSpan()));
							}
							tr.appendChild(td);
							for (WordNode paragraph : cellNode.getChilds()) {
								WordParagraphNode paragraphNode = (WordParagraphNode) paragraph;
								if (paragraphNode != null) {
									toParagraphHtml(paragraphNode, td);
								}
							}
						}
					}
					// Runs after the row is complete because the check needs every td of the row.
					this.resetTdRowspan(tr);
				}
			}
		} catch (Exception ex) {
			logger.error("dm html createtable error", ex);
		}

		return table;
	}

	/**
	 * When every cell of a row has the same rowspan as the first, the attribute is removed from
	 * all of them: three cells with rowspan=2 all lose it. A row whose first cell has no rowspan,
	 * or where any cell has none or a different one, is left alone.
	 */
	private void resetTdRowspan(Element tr) {
		if (tr == null) {
			return;
		}
		Element fisrtTd = tr.children().first();
		if (fisrtTd == null) {
			return;
		}
		String fisrtRowspan = fisrtTd.attr("rowspan");
		if (StringUtils.isEmpty(fisrtRowspan)) {
			return;
		}
		for (Node tdItem : tr.children()) {
			Element td = (Element) tdItem;
			if (td == null) {
				continue;
			}
			String rowspanTd = td.attr("rowspan");
			if (StringUtils.isEmpty(rowspanTd)) {
				return;
			}
			if (!fisrtRowspan.equals(rowspanTd)) {
				return;
			}
		}
		for (Node tdItem : tr.children()) {
			Element td = (Element) tdItem;
			if (td == null) {
				continue;
			}
			td.removeAttr("rowspan");
		}
	}

	/**
	 * A default border set produces no style, so such cells carry only the table-level border.
	 */
	private Map<String, String> toTableCellBorderStyles(WordTableCellNode cellNode) {
		Map<String, String> borderStyle = new LinkedHashMap<>(2);
		if (cellNode == null) {
			return borderStyle;
		}
		if (cellNode.getBorders() == null) {
			return borderStyle;
		}
		if (cellNode.getBorders().isDefault()) {
			return borderStyle;
		}
		borderStyle.putAll(toTableCellBorderStyle(cellNode.getBorders().getLeft(), "left"));
		borderStyle.putAll(toTableCellBorderStyle(cellNode.getBorders().getRight(), "right"));
		borderStyle.putAll(toTableCellBorderStyle(cellNode.getBorders().getTop(), "top"));
		borderStyle.putAll(toTableCellBorderStyle(cellNode.getBorders().getBottom(), "bottom"));

		return borderStyle;
	}

	/**
	 * Width is doubled, truncated and written only when above 1, so a stored 0.5 gives 1 and is
	 * dropped while 1.0 gives 2px. A solid style is written only when a colour or width was
	 * written for that side; none, dashed and dotted are always written.
	 */
	private Map<String, String> toTableCellBorderStyle(WordTableCellBorder border, String tag) {
		Map<String, String> cellStyleData = new LinkedHashMap<>(2);
		if (!border.isDefault()) {
			String style = "solid";
			if (border.getType() == WordConstants.WordBorderType.None.getType()) {
				style = "none";
			} else if (border.getType() == WordConstants.WordBorderType.Dashed.getType()) {
				style = "dashed";
			} else if (border.getType() == WordConstants.WordBorderType.Dotted.getType()) {
				style = "dotted";
			}
			if (StringUtils.isNotEmpty(border.getColor())) {
				cellStyleData.put("border-" + tag + "-color", border.getColor());
			}
			int witdh = (int) (border.getWidth() * 2);
			if (witdh > 1) {
				cellStyleData.put("border-" + tag + "-width", witdh + "px;");
			}
			if ("solid".equalsIgnoreCase(style)) {
				if (cellStyleData.size() > 0) {
					cellStyleData.put("border-" + tag + "-style", style);
				}
			} else {
				cellStyleData.put("border-" + tag + "-style", style);
			}
		}
		return cellStyleData;
	}

	/**
	 * The paragraph element is attached before its content is added. List paragraphs get their ul
	 * or ol built inside the paragraph element with the runs placed in the innermost li and no
	 * padding; other paragraphs turn leftChars back into padding at 40px per character, 2 giving
	 * 80px.
	 */
	private Element toParagraphHtml(WordParagraphNode paragraphNode, Element firstParent) {
		Element parent = firstParent;
		String tag = toParagraphHtmlTag(paragraphNode);
		Element paragraphTag = new Element(tag);
		Map<String, String> styleData = toParagraphAlignment(paragraphNode);
		if (StringUtils.isNotEmpty(paragraphNode.getFontColor())) {
			styleData.put("color", paragraphNode.getFontColor());
		}
		if (StringUtils.isNotEmpty(paragraphNode.getHightlightColor())) {
			styleData.put("background-color", paragraphNode.getHightlightColor());
		}
		// Paragraphs inside a table cell get small side margins.
		if (tag.equals("p") && parent != null && "td".equals(parent.tagName())) {
			styleData.put("margin-left", "0.2em");
			styleData.put("margin-right", "0.2em");
		}
		if (parent != null) {
			parent.appendChild(paragraphTag);
		}
		parent = paragraphTag;
		if (StringUtils.isNotEmpty(paragraphNode.getNumIdStr())) {
			parent = this.toListHtml(paragraphNode, parent);
		} else {
			int leftChars = paragraphNode.getLeftChars();
			if (leftChars > 0) {
				styleData.put("padding-left", (40 * leftChars) + "px");
			}
		}
		if (styleData.size() > 0) {
			paragraphTag.attr("style", toStyle(styleData));
		}
		for (WordNode node : paragraphNode.getChilds()) {
			if (node.getType() == WordConstants.WordNodeType.Text.getType()) {
				toTextHtml((WordTextNode) node, parent);
			}
		}
		// At body level the element returned for a list paragraph is its first child, the outer ul
		// or ol, rather than the wrapping tag; the markup itself is unchanged.
		if (firstParent != null && "body".equals(firstParent.tagName())
				&& StringUtils.isNotEmpty(paragraphNode.getNumIdStr()) && paragraphTag.children().size() > 0) {
			paragraphTag = paragraphTag.children().get(0);
		}

		return paragraphTag;
	}

	/**
	 * Builds left + 1 nested lists of the paragraph's list tag and returns the innermost li for
	 * the content. Each level above the target gets a list holding an li with list-style-type
	 * none, and the next list goes into that list: left = 1 gives ul > (hidden li, ul > li), and
	 * that last li is returned.
	 */
	private Element toListHtml(WordParagraphNode paragraphNode, Element parent) {
		if (StringUtils.isNotEmpty(paragraphNode.getNumIdStr())) {
			int left = paragraphNode.getLeft();
			String numStyle = "";
			String listTag = "ul";
			if (paragraphNode.getNumIdStr().startsWith("ol")) {
				listTag = "ol";
			}

			// 嵌套（ul,ol）
			for (int i = 0; i < left + 1; i++) {
				if (i == left) {

					Element ul = new Element(listTag);
					if (StringUtils.isNotEmpty(numStyle)) {
						ul.attr("style", numStyle);
					}
					Element li = new Element("li");
					ul.appendChild(li);
					parent.appendChild(ul);
					parent = li;
				} else {
					Element ul = new Element(listTag);
					Element li = new Element("li");
					li.attr("style", "list-style-type: none;");
					ul.appendChild(li);
					parent.appendChild(ul);
					parent = ul;
				}
			}
		}

		return parent;
	}

	/**
	 * Writes the same comment marker that createWordParagraph looks for, so page breaks survive a
	 * round trip.
	 */
	private void toPageBreakHtml(Element parent) {
		parent.append("<!-- pagebreak -->");
	}

	/**
	 * Title styles above 6 are capped at h6; 0 or less gives p.
	 */
	private String toParagraphHtmlTag(WordParagraphNode paragraphNode) {
		String tag = "p";
		if (paragraphNode.getTitleStyle() > 0) {
			if (paragraphNode.getTitleStyle() > 6) {
				tag = "h6";
			} else {
				tag = "h" + paragraphNode.getTitleStyle();
			}
		}
		return tag;
	}

	/**
	 * Image and page-break children are written first, straight into parent; then formatting
	 * wrappers are nested in a fixed order (underline span, em, sup or sub, strong) and the
	 * content goes into the innermost one. Returns the innermost element created.
	 */
	private Element toTextHtml(WordTextNode textNode, Element parent) {
		if (textNode.getChilds().size() > 0) {
			for (WordNode node : textNode.getChilds()) {
				if (node.getType() == WordConstants.WordNodeType.Image.getType()) {
					try {
						WordImageNode image = (WordImageNode) node;
						// Image bytes are always labelled as PNG in the data URI; a failure for
						// one image is logged and the rest of the run is still written.
						String base64 = "data:image/png;base64," + Base64.getEncoder().encodeToString(image.getData());
						Element imageElement = new Element("img");
						this.setCommonElementAttribute(image, imageElement);
						imageElement.attr("src", base64);
						imageElement.attr("alt", image.getDescription());
						imageElement.attr("width", String.valueOf(image.getHtmlWidth()));
						imageElement.attr("height", String.valueOf(image.getHtmlHeight()));
						parent.appendChild(imageElement);
					} catch (Exception ex) {
						logger.error("dm htmlconvert fail", ex);
					}
				} else if (node.getType() == WordConstants.WordNodeType.PageBreak.getType()) {
					this.toPageBreakHtml(parent);
				}
			}
		}

		if (textNode.getUnderline()) {
			Element span = new Element("span");
			span.attr("style", "text-decoration: underline;");
			parent.appendChild(span);
			parent = span;
		}
		if (textNode.getItalic()) {
			Element em = new Element("em");
			parent.appendChild(em);
			parent = em;
		}
		if ("superscript".equals(textNode.getVerticalAlignment())) {
			Element sup = new Element("sup");
			parent.appendChild(sup);
			parent = sup;
		} else if ("subscript".equals(textNode.getVerticalAlignment())) {
			Element sub = new Element("sub");
			parent.appendChild(sub);
			parent = sub;
		}
		if (textNode.getBold()) {
			Element strong = new Element("strong");
			parent.appendChild(strong);
			parent = strong;
		}

		// A module run is written as an input.bookmark button, the form fromHtml and
		// changeBookmarkElement read back; its id is the last bookmark key and its value the
		// content with every brace removed, so {{X}} becomes X.
		boolean isModule = isModule(textNode);
		if (isModule) {
			// class,type,value
			Element input = new Element("input");
			this.setCommonElementAttribute(textNode, input);
			if (textNode.getBookMarkKeys().size() > 0) {
				input.attr("id", textNode.getBookMarkKeys().get(textNode.getBookMarkKeys().size() - 1));
			}
			input.attr("class", "bookmark");
			input.attr("type", "button");
			input.attr("value",
					textNode.getContent() == null ? "" : textNode.getContent().replace("{", "").replace("}", ""));

			Map<String, String> styleData = toTextFont(textNode);
			if (styleData.size() > 0) {
				input.attr("style", toStyle(styleData));
			}
			parent.appendChild(input);
			parent = input;
		} else {
			// Plain text goes into a span with each space turned into the placeholder plus a
			// space, which convertToHtmlBody later makes into &nbsp;.
			Element span = new Element("span");
			Map<String, String> styleData = toTextFont(textNode);
			if (styleData.size() > 0) {
				span.attr("style", toStyle(styleData));
			}
			this.setCommonElementAttribute(textNode, span);
			span.text(convertToHtmlText(textNode.getContent()));
			parent.appendChild(span);
			parent = span;
		}
		return parent;
	}

	/**
	 * A run counts as a module when it has bookmark keys, or when its whole content is wrapped in
	 * double braces and it has no image or page-break children.
	 */
	private boolean isModule(WordTextNode textNode) {
		if (textNode.getBookMarkKeys().size() > 0) {
			return true;
		}
		if (textNode.getContent().startsWith("{{") && textNode.getContent().endsWith("}}")
				&& textNode.getChilds().size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes only non-empty values, so an attribute already on the element stays as it is when the
	 * node has none.
	 */
	private void setCommonElementAttribute(WordNode node, Element item) {
		if (StringUtils.isNotEmpty(node.getId())) // bookmark id
		{
			item.attr("id", node.getId());
		}
		if (StringUtils.isNotEmpty(node.getDataModeuleId())) // module id
		{
			item.attr("data-module-id", node.getDataModeuleId());
		}
		if (StringUtils.isNotEmpty(node.getDataModeuleResultCode())) // module
																		// resultcode
		{
			item.attr("data-module-resultcode", node.getDataModeuleResultCode());
		}
	}

	/**
	 * The font family is looked up in upper case in ToHtmlFontFamilys and dropped when unknown,
	 * and the size is written in px after the reverse map lookup; bold, italic, underline and
	 * vertical alignment are not styles here because toTextHtml expresses them as wrapper
	 * elements.
	 */
	private Map<String, String> toTextFont(WordTextNode textNode) {
		Map<String, String> styleData = new LinkedHashMap<>(2);
		String fontfamily = "";
		if (WordConstants.ToHtmlFontFamilys.containsKey(textNode.getFontFamily().toUpperCase())) {
			fontfamily = WordConstants.ToHtmlFontFamilys.get(textNode.getFontFamily().toUpperCase());
		}
		if (StringUtils.isNotEmpty(fontfamily)) {
			styleData.put("font-family", fontfamily);
		}
		double fontSize = this.toTextFontSize(textNode);
		if (fontSize > 0) {
			styleData.put("font-size", fontSize + "px");
		}
		String fontColor = textNode.getFontColor();
		if (StringUtils.isNotEmpty(fontColor)) {
			styleData.put("color", fontColor);
		}
		String hightlightColor = textNode.getHightlightColor();
		if (StringUtils.isNotEmpty(hightlightColor)) {
			styleData.put("background-color", hightlightColor);
		}
		if (textNode.getStrikeThrough()) {
			styleData.put("text-decoration", "line-through");
		}
		return styleData;
	}

	/**
	 * Reverse of createTextNodeFont: returns the first key whose mapped value equals the node's
	 * size exactly, otherwise the size itself.
	 */
	private double toTextFontSize(WordTextNode textNode) {
		double wpsFontSize = textNode.getFontSize();
		Double realFontSize = null;
		for (Map.Entry<Double, Double> entry : WordConstants.SimsunFontConvertMap.entrySet()) {
			if (entry.getValue() == wpsFontSize) {
				realFontSize = entry.getKey();
				break;
			}
		}
		if (realFontSize == null) {
			realFontSize = wpsFontSize;// 如果没匹配到，先用原始值，
		}
		return realFontSize;
	}

	/**
	 * Left and unset alignments produce no style; DISTRIBUTE and BOTH both become justify, so
	 * DISTRIBUTE comes back from HTML as BOTH.
	 */
	private Map<String, String> toParagraphAlignment(WordParagraphNode paragraphNode) {
		Map<String, String> styleData = new LinkedHashMap<>(2);
		String alignmentStr = "";
		ParagraphAlignment alignment = paragraphNode.getAlignment();
		if (alignment == ParagraphAlignment.CENTER) {
			alignmentStr = "center";
		} else if (alignment == ParagraphAlignment.RIGHT) {
			alignmentStr = "right";
		} else if (alignment == ParagraphAlignment.DISTRIBUTE || alignment == ParagraphAlignment.BOTH) {
			alignmentStr = "justify";
		}
		if (StringUtils.isNotEmpty(alignmentStr)) {
			styleData.put("text-align", alignmentStr);
		}
		return styleData;
	}

	/**
	 * Joins entries as name:value; in insertion order, so width 10px and float right give
	 * width:10px;float:right; while null or empty gives an empty string.
	 */
	private String toStyle(Map<String, String> styleData) {
		if (styleData == null || styleData.size() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : styleData.entrySet()) {
			sb.append(entry.getKey());
			sb.append(":");
			sb.append(entry.getValue());
			sb.append(";");
		}
		return sb.toString();

	}

	/**
	 * Empty input gives 0; otherwise the unit names in WordConstants.HtmlLengths and any percent
	 * sign are stripped and the remainder converted to a number.
	 */
	private double convertHtmlLength(String input) {
		if (StringUtils.isEmpty(input)) {
			return 0;
		}
		return TypeUtils.convertValueToDoule(removeHtmlLengthTag(input));
	}

	/**
	 * Lower-cases the input and removes each listed unit wherever it occurs, then removes percent
	 * signs; null or empty input is returned unchanged.
	 */
	private String removeHtmlLengthTag(String input) {
		if (StringUtils.isEmpty(input)) {
			return input;
		}
		for (String len : WordConstants.HtmlLengths) {
			input = input.toLowerCase().replace(len, "");
		}
		input = input.replace("%", "");
		return input;
	}

	/**
	 * Rewrites each bookmark element that resolves to a module into an input button showing
	 * {{name}}. The module id is the element's data-module-id or, when that is empty, the id
	 * property of the entry found under the element's id; elements that resolve to nothing are
	 * left untouched. Only img and input elements are changed, and image attributes are dropped so
	 * no picture data remains.
	 */
	public String changeBookmarkElement(String html, Map<String, JSONObject> itemPropertyMap) {
		if (StringUtils.isEmpty(html)) {
			return html;
		}
		Document doc = Jsoup.parse(html);
		Element body = doc.body();
		Elements bookmarks = body.select(".bookmark");
		for (Element element : bookmarks) {
			JSONObject itemProperty = null;
			String moduleId = element.attr("data-module-id");
			if (StringUtils.isEmpty(moduleId)) // 根据bookmark 取 moduleid
			{
				String key = element.attr("id");
				itemProperty = itemPropertyMap.get(key);
				if (itemProperty == null) {
					continue;
				}
				moduleId = itemProperty.getString("id");
			}
			itemProperty = itemPropertyMap.get(moduleId);
			if (itemProperty == null) {
				continue;
			}
			if ("img".equals(element.tagName())) {
				element.attr("type", "button");
				element.removeAttr("src");
				element.removeAttr("width");
				element.removeAttr("height");
				element.removeAttr("alt");
				element.removeAttr("data-mce-src");
				element.attr("value", "{{" + itemProperty.getString("name") + "}}");
				element.tagName("input");
			} else if ("input".equals(element.tagName())) {
				element.attr("type", "button");
				element.removeAttr("src");
				element.removeAttr("width");
				element.removeAttr("height");
				element.removeAttr("alt");
				element.removeAttr("data-mce-src");
				element.attr("value", "{{" + itemProperty.getString("name") + "}}");
				element.tagName("input");
			}
		}
		return this.convertToHtmlBody(body.html());
	}

	/**
	 * Substitutes computed nodes for module placeholders in two passes. First each bookmark
	 * element is matched by its id, then by the moduleName user flag against its value with braces
	 * removed, ignoring case; an unmatched one becomes a warning text. Then spans whose class does
	 * not contain bookmark are matched by their full text against moduleName, and unmatched spans
	 * stay as they are.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String replaceBookmark(String html, Map<String, WordNode> imageBookmarks) {
		Document doc = Jsoup.parse(html);
		Element body = doc.body();
		Elements bookmarks = body.select(".bookmark");
		for (Element element : bookmarks) {
			String id = element.attr("id");
			WordNode node = imageBookmarks.get(id);
			if (node == null) {
				String moduleName = element.attr("value");
				if (StringUtils.isNotEmpty(moduleName)) {
					moduleName = moduleName.replace("{", "").replace("}", "");
					for (Map.Entry<String, WordNode> entry : imageBookmarks.entrySet()) {
						Map<String, String> userFlag = (Map) entry.getValue().getUserFlag();
						if (userFlag != null && userFlag.get("moduleName").equalsIgnoreCase(moduleName)) {
							node = entry.getValue();
							id = entry.getKey();
							break;
						}
					}
				}
			}
			// The warning reads name:Module Not Find! for a {{name}} value, the value itself for
			// any other value, or just the message when there is none. Its result code is 0001,
			// which is not 0000, so replaceElement gives it a yellow background.
			if (node == null) {
				WordTextNode textNode = new WordTextNode();
				textNode.setId(element.attr("id"));
				textNode.setDataModeuleId(element.attr("data-module-id"));
				textNode.setDataModeuleResultCode("0001");
				String moduleNameTips = element.attr("value");
				if (StringUtils.isNotEmpty(moduleNameTips)) {
					if (moduleNameTips.startsWith("{{") && moduleNameTips.endsWith("}}")) {
						moduleNameTips = moduleNameTips.replace("{", "").replace("}", "") + ":Module Not Find!";
					}
				} else {
					moduleNameTips = "Module Not Find!";
				}
				textNode.setContent(this.convertToWordNodeText(moduleNameTips));
				node = textNode;
			}
			this.replaceElement(body, element, node, id);
		}
		// 兼容span 替换
		Elements spans = body.select("span");
		for (Element element : spans) {
			String className = element.attr("class");
			if (StringUtils.isNotEmpty(className) && className.indexOf("bookmark") >= 0) {
				continue;
			}
			WordNode node = null;
			String id = "";
			String moduleName = element.text();
			for (Map.Entry<String, WordNode> entry : imageBookmarks.entrySet()) {
				Map<String, String> userFlag = (Map) entry.getValue().getUserFlag();
				if (userFlag != null && userFlag.get("moduleName").equalsIgnoreCase(moduleName)) {
					node = entry.getValue();
					id = entry.getKey();
					break;
				}
			}
			this.replaceElement(body, element, node, id);
		}
		return this.convertToHtmlBody(body.html());
	}

	/**
	 * Does nothing without a node. Otherwise the element takes the bookmark key as id plus the
	 * node's module id and result code, then is turned in place into a span of text, a
	 * table-of-contents div or an img, or is replaced by a rebuilt table.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void replaceElement(Element body, Element element, WordNode node, String bookmarkKey) {
		if (element == null || node == null) {
			return;
		}
		Map<String, String> userFlag = (Map) node.getUserFlag();
		if (userFlag == null) {
			userFlag = new HashMap<>(2);
		}
		String moduleId = userFlag.get("moduleId");
		element.attr("id", bookmarkKey);
		element.attr("data-module-id", node.getDataModeuleId());
		element.attr("data-module-resultcode", node.getDataModeuleResultCode());
		if (node instanceof WordTextNode) {
			// A text node whose moduleType user flag equals the TOC module type turns the element
			// into a table of contents built from the body's headings instead of showing its text.
			if (ModuleEnum.TOC.getType().equals(userFlag.get("moduleType"))) {
				this.createToc(body, element);
			} else {
				WordTextNode textNode = (WordTextNode) node;
				element.tagName("span");
				element.text(this.convertToHtmlText(textNode.getContent()));// 保留空格
				if (!node.getDataModeuleResultCode().equals("0000")) {
					Map<String, String> styleData = fromStyle(element.attr("style"));
					styleData.put("background-color", "#FFFF00");// 错误报错使用黄色底色
					element.attr("style", toStyle(styleData));
				}
				element.removeAttr("value");
				element.removeAttr("type");
			}
		} else if (node instanceof WordImageNode) {
			WordImageNode imageNode = (WordImageNode) node;
			element.tagName("img");
			element.text("");
			// The src is a marker made of a fixed prefix and the moduleId user flag rather than
			// image data, so the picture bytes are not embedded here.
			element.attr("src", "imagewordmoduleid" + moduleId);
			element.attr("alt", imageNode.getDescription());
			element.attr("width", String.valueOf(imageNode.getHtmlWidth()));
			element.attr("height", String.valueOf(imageNode.getHtmlHeight()));
			element.removeAttr("value");
			element.removeAttr("type");
		} else if (node instanceof WordTableNode) {
			WordTableNode tableNode = (WordTableNode) node;
			// toTableHtml appends the new table at the end of the bookmark's parent;
			// insertChildren then moves it to the bookmark's position and the bookmark itself is
			// removed.
			Element newElement = this.toTableHtml(tableNode, element.parent());
			if (newElement != null) {
				if (element.parent() != null) {
					int index = element.parent().childNodes().indexOf(element);
					if (index >= 0) {
						element.parent().insertChildren(index, newElement);
					}
					element.remove();
				}
			}
		}

	}

	/**
	 * Lists each bookmark element in document order as a map of id, moduleId and tagName, skipping
	 * those with neither an id nor a module id; the other values may be empty strings.
	 */
	public List<Map<String, String>> getBookmarkEntitys(String html) {
		Document doc = Jsoup.parse(html);
		Element body = doc.body();
		Elements bookmarks = body.select(".bookmark");
		List<Map<String, String>> list = new ArrayList<>(2);
		for (Element element : bookmarks) {
			Map<String, String> item = new HashMap<>(2);
			item.put("id", element.attr("id"));
			item.put("moduleId", element.attr("data-module-id"));
			item.put("tagName", element.tagName());
			if (StringUtils.isEmpty(item.get("id")) && StringUtils.isEmpty(item.get("moduleId"))) {
				continue;
			}
			list.add(item);
		}
		return list;
	}

	/**
	 * Turns the element into the non-editable mce-toc div that fromHtml recognises and fills it
	 * with a heading and a nested list of links to the h1 to h9 elements in the body, giving
	 * headings without an id a generated one so the links resolve. With no headings the div is
	 * left empty.
	 */
	public void createToc(Element body, Element tocElement) {
		tocElement.tagName("div");
		tocElement.removeAttr("style");
		tocElement.removeAttr("type");
		tocElement.removeAttr("value");
		tocElement.attr("class", "mce-toc");
		tocElement.attr("contenteditable", "false");
		tocElement.attr("data-mce-selected", "0");
		StringBuilder tocHtml = new StringBuilder();
		List<WordTocNode> tocNodes = createTocNode(body);
		if (tocNodes.size() == 0) {
			tocElement.html(tocHtml.toString());
			return;
		}
		tocHtml.append("<h2>");
		tocHtml.append(WordConstants.OtherLanguage.Toc.getName());
		tocHtml.append("</h2>");
		tocHtml.append("<ul>");

		// Nesting starts at the shallowest level found, so headings that begin at h2 still start
		// in the top list.
		int prevLevel = tocNodes.stream().map(m -> m.getLevel()).collect(Collectors.toList()).stream().min(Integer::compareTo).get();
		Integer nextLevel = 0;
		Document.OutputSettings escapeSettings = new Document.OutputSettings();
		for (int i = 0; i < tocNodes.size(); i++) {
			WordTocNode h = tocNodes.get(i);
			Element item = h.getElement();
			String id = h.getId();
			item.attr("id", id);
			if (i < tocNodes.size() - 1) {
				nextLevel = tocNodes.get(i + 1).getLevel();
			} else {
				nextLevel = null;
			}
			// Going deeper by n levels opens n ul-li pairs; going shallower, the closing loop
			// below emits li-close, ul-close and a new li per level, and that trailing li opens
			// the next item. Levels 1, 2, 1 give li A, ul li B close li close ul, li C.
			// tocElement.html parses the result leniently, so jsoup resolves any unmatched tags.
			if (prevLevel == h.getLevel()) {
				tocHtml.append("<li>");
			} else {
				for (int j = prevLevel; j < h.getLevel(); j++) {
					tocHtml.append("<ul><li>");
				}
			}
			tocHtml.append("<a href=\"#");
			// Ids and titles are entity-escaped because they are spliced into an HTML string.
			tocHtml.append(Entities.escape(h.getId(), escapeSettings));
			tocHtml.append("\">");
			tocHtml.append(Entities.escape(h.getTitle(), escapeSettings));
			tocHtml.append("</a>");
			if (nextLevel != null && nextLevel != h.getLevel()) {
				for (int j = h.getLevel(); j > nextLevel; j--) {
					tocHtml.append("</li></ul><li>");
				}
			} else {
				tocHtml.append("</li>");
				if (nextLevel == null) {
					tocHtml.append("</ul>");
				}
			}
			prevLevel = h.getLevel();
		}
		tocHtml.append("</ul>");
		tocElement.html(tocHtml.toString());
	}

	/**
	 * Collects h1 to h9 in document order, gives each its existing id or a new global id, and
	 * takes the level from the tag digits, h3 giving 3.
	 */
	private List<WordTocNode> createTocNode(Element body) {
		List<WordTocNode> tocNodes = new ArrayList<>(2);
		if (body == null) {
			return tocNodes;
		}
		int maxLevel = 9;
		List<String> tagList = new ArrayList<>(2);
		for (int i = 0; i < maxLevel; i++) {
			tagList.add("h" + String.valueOf(i + 1));
		}
		Elements elements = body.select(String.join(",", tagList));
		for (Element element : elements) {
			WordTocNode tocNode = new WordTocNode();
			tocNode.setId(
					StringUtils.isEmpty(element.attr("id")) ? String.valueOf(GlobalIdUtil.genGlobalLongId())
							: element.attr("id"));
			tocNode.setLevel(Integer.parseInt(element.tagName().replace("h", "").replace("H", "")));
			tocNode.setTitle(element.text());
			tocNode.setElement(element);
			tocNodes.add(tocNode);
		}
		return tocNodes;
	}

	/**
	 * Turns each placeholder back into a space and then collapses double spaces: the &nbsp;
	 * replacement in fromHtml leaves placeholder plus space, which becomes two spaces and then
	 * one, so a&nbsp;b ends as "a b".
	 */
	private String convertToWordNodeText(String text) {
		if (StringUtils.isEmpty(text)) {
			return text;
		}
		return text.replace("\\u00a0", " ").replace("  ", " ");
	}

	/**
	 * Replaces every space with the placeholder plus a space; convertToHtmlBody later turns the
	 * placeholder into &nbsp;, so "a b" is written as a&nbsp; b.
	 */
	private String convertToHtmlText(String text) {
		if (StringUtils.isEmpty(text)) {
			return text;
		}
		return text.replace(" ", "\\u00a0 ");
	}

	/**
	 * Applied to serialized markup, so the placeholder becomes a real entity instead of text that
	 * jsoup would escape.
	 */
	private String convertToHtmlBody(String text) {
		if (StringUtils.isEmpty(text)) {
			return text;
		}
		String html = text.replace("\\u00a0", "&nbsp;");
		return html;
	}

	/**
	 * Swaps the value of the kd_cs_ticket parameter in every non-data img src. Everything from the
	 * parameter name on is replaced, so later parameters are dropped: a?x=1&kd_cs_ticket=old&y=2
	 * becomes a?x=1&kd_cs_ticket= followed by the new ticket. The name must not start the src.
	 * Unchanged input is returned as given, changed input as the re-serialized body.
	 */
	public String replaceImageTicket(String html, String ticket) {
		if (StringUtils.isEmpty(html)) {
			return html;
		}

		boolean isChange = false;
		Document doc = Jsoup.parse(html);
		Elements images = doc.select("img");
		for (Element img : images) {
			String src = img.attr("src");
			if (StringUtils.isEmpty(src) || src.startsWith("data:image")) {
				continue;
			}
			int startIndex = src.indexOf("kd_cs_ticket");
			if (startIndex > 0) {
				src = src.substring(0, startIndex) + "kd_cs_ticket" + "=" + ticket;
				img.attr("src", src);
				isChange = true;
			}
		}
		if (isChange) {
			return doc.body().html();
		}
		return html;
	}

}
