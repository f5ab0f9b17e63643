/*
 * Builds the AVEDocument model from the document XML through SAX callbacks. startElement sends
 * each tag by context: quiz content while an element quiz is open, action tags anywhere, children
 * of a layout element or physics body, and otherwise document-level tags. It pushes the model
 * object it made, or NONE, onto _stack, so the matching endElement pops it and attaches it to the
 * object below. Fields such as _currentArticle, _currentPage, _spreadPages and _currentTocEntry
 * hold the reading position between callbacks. Actions of unknown type keep their whole XML as
 * text, and endDocument fills in a default menu bar.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedSliderDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapImageButtonDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapStartPosition;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a document.xml (README, "Document format"): the document and its settings, layouts, table
 * of contents, gallery and side toolbar, then each article's pages and spreads with their anchors,
 * scenes and layout elements, and the elements' animations and actions. Paths are relative to the
 * document root; ";" separates the items of a list; colours are "#AARRGGBB"; frames are
 * "x;y;width;height" in fractions of the page.
 */
public class AVEMagDocumentParser extends AVEDocumentParser {

	private static final String LOG_TAG = "AVEMagDocumentParser";

	/** Marks an open tag that holds no model object. */
	private static final Object NONE = new Object();

	/** The model objects of the open tags, innermost first; an open actionList holds its key. */
	private final Deque<Object> _stack = new ArrayDeque<Object>();
	/**
	 * Holds the character data of the innermost tag. It is cleared at every start and end tag, so
	 * a tag's text is only what follows its last child.
	 */
	private final StringBuilder _text = new StringBuilder();

	private Article _currentArticle;
	private Layout _currentLayout;
	private Page _currentPage;
	/**
	 * Non-null only between a spread's start and end tags. Pages that end in that span are
	 * collected here instead of in the layout.
	 */
	private List<Page> _spreadPages;
	private List<String> _spreadScenes;
	private String _spreadIndex;
	private PageTransition _spreadTransition;
	/**
	 * Set while an element-quiz tag is open; every tag inside it, actions included, is then read
	 * as quiz content.
	 */
	private LEElementQuizzDescription _currentQuiz;
	/**
	 * The position in the layout's page list of the page or spread being read. It is set to the
	 * list's size when that page or spread starts, which is the index it gets once added.
	 */
	private int _currentScreenIndex;
	private TocContent _currentTocEntry;
	/**
	 * Records whether the choice or checkbox being read is correct, from its start tag until its
	 * text arrives at its end tag.
	 */
	private boolean _answerCorrect;

	/** The XML of the generic action being read, and the depth of its tags. */
	private StringBuilder _actionXml;
	private int _actionXmlDepth;

	public AVEMagDocumentParser(Context context, String documentXmlPath, Options options) {
		super(context, documentXmlPath, options);
	}

	/**
	 * The actions of an XML fragment of action tags in the document's format (as a web page sends
	 * them), in their order; a fragment that cannot be read gives those read before the error.
	 */
	public static List<AveActionDescription> parseActions(Context context, String xml) {
		// The fragment is wrapped in an actionList under a web view description on the stack. Its
		// actions therefore land in that element's list under the key "actions", exactly as inside
		// a layout element in a document.
		LEWebViewDescription holder = new LEWebViewDescription();
		AVEMagDocumentParser parser = new AVEMagDocumentParser(context, "document.xml", null);
		parser._stack.push(holder);
		try {
			// A parse error stops reading, but the actions attached before it stay in holder.
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<actionList key=\"actions\">" + xml + "</actionList>")), parser);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Cannot read the actions " + xml, e);
		}
		List<AveActionDescription> actions = holder.getAveActionsList("actions");
		return actions != null ? actions : new ArrayList<AveActionDescription>();
	}

	@Override
	public Page getCurrentPage() {
		return _currentPage;
	}

	@Override
	public int getCurrentArticleIndex() {
		// The last article added is the one being read; the value is -1 before the first article
		// tag.
		return _aveDocument.getArticles().size() - 1;
	}

	@Override
	public int getCurrentPageInArticleIndex() {
		return _currentScreenIndex;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		_text.append(ch, start, length);
		if (_actionXml != null) {
			// Text inside a generic action is escaped again so the captured XML stays well formed;
			// a '<' read as text is written back as '&lt;'.
			_actionXml.append(TextUtils.htmlEncode(new String(ch, start, length)));
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		_text.setLength(0);
		// Inside a generic action every tag is copied as text and not interpreted. NONE is pushed
		// so endElement's pop stays matched, and the depth counts the copied tags still open.
		if (_actionXml != null) {
			appendStartTag(_actionXml, qName, attributes);
			_actionXmlDepth++;
			_stack.push(NONE);
			return;
		}
		Object parent = _stack.peek();
		Object created = NONE;
		// The quiz check comes before everything else, so while an element quiz is open even
		// action tags go to startQuizTag.
		if (_currentQuiz != null) {
			startQuizTag(_currentQuiz, qName, attributes);
		} else if (qName.equals("action")) {
			created = startAction(parent, attributes);
		} else if (parent instanceof LayoutElementDescription) {
			created = startElementChild((LayoutElementDescription) parent, qName, attributes);
		} else if (parent instanceof PhysicsBody) {
			// Tags inside a physics body (its shapes) have no element of their own;
			// startElementChild takes the body from the top of the stack.
			created = startElementChild(null, qName, attributes);
		} else {
			created = startDocumentTag(parent, qName, attributes);
		}
		// NONE stands in for null because ArrayDeque rejects null elements, and every start tag
		// must push exactly one entry for endElement to pop.
		_stack.push(created != null ? created : NONE);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		Object ended = _stack.pop();
		if (_actionXml != null) {
			_actionXml.append("</").append(qName).append('>');
			// The test uses the depth before decrementing. A nested copied tag closes at depth 1,
			// leaves 0 and returns. The action's own end tag finds 0, hands the captured XML to
			// the action, stops capturing, and then matches none of the branches below.
			if (_actionXmlDepth-- == 0) {
				((AveGenAction) ended).setActionXml(_actionXml.toString());
				_actionXml = null;
			} else {
				return;
			}
		}
		Object parent = _stack.peek();
		String text = _text.toString().trim();
		_text.setLength(0);
		// Tags inside a quiz pushed NONE, so they reach endQuizTag. The quiz element itself is not
		// NONE and goes to the next branch, which also ends quiz mode.
		if (_currentQuiz != null && ended == NONE) {
			endQuizTag(_currentQuiz, qName, text);
		} else if (ended instanceof LayoutElementDescription) {
			_currentQuiz = null;
			addLayoutElement(parent, (LayoutElementDescription) ended);
		} else if (ended instanceof Page) {
			endPage((Page) ended);
		} else if (qName.equals("spread")) {
			endSpread();
		} else if (ended instanceof TocContent) {
			// Moves back up the table of contents: the parent entry becomes current again, or null
			// when the toc tag itself ends.
			_currentTocEntry = parent instanceof TocContent ? (TocContent) parent : null;
		} else if (qName.equals("layout")) {
			// After a layout tag closes, later pages and spreads go to the article's layout for
			// the first description, through currentLayout.
			_currentLayout = null;
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// A menu bar without items gets the default ones.
		MenuBarDescription menuBar = _aveDocument.getMenuBar();
		if (menuBar == null) {
			// With no menuBar tag the whole default bar is used. A menuBar tag without items keeps
			// its own colour and sizes and takes only the default items, copied into a new list.
			_aveDocument.setMenuBar(MenuBarDescription.getDefaultMenubar(_context, _aveDocument));
		} else if (menuBar.getItems().isEmpty()) {
			menuBar.setItems(new ArrayList<MenuBarItemDescription>(MenuBarDescription.getDefaultMenubar(_context, _aveDocument).getItems()));
		}
	}

	// ------------------------------
	// The document, its articles and pages
	// ------------------------------

	private Object startDocumentTag(Object parent, String name, Attributes a) {
		if (name.equals("document")) {
			startDocumentRoot(a);
		} else if (name.equals("settings")) {
			ReaderSettings settings = _aveDocument.getReaderSettings();
			// valueOf needs the exact enum constant name and otherwise throws
			// IllegalArgumentException out of this callback. The same holds for every enum read
			// through valueOf in this class.
			settings.setPageCaptionSummary(Constants.PageCaptionSummary.valueOf(string(a, "pageCaptionSummary", "PageName")));
			settings.setGuidedNavigationActivated(bool(a, "guidedNavigation", false));
			settings.setSkipPreviews(bool(a, "skipPreviews", false));
			settings.setPDFAnnotationEnabled(bool(a, "pdfAnnotation", false));
			settings.setPageDisplay(Constants.PageDisplay.valueOf(string(a, "pageDisplay", "PageDisplayDefault")));
			settings.setZoomMax(number(a, "zoomMax", 3));
		} else if (name.equals("layoutDescription")) {
			// The description is returned so it sits on the stack, where a following browse bar
			// tag finds it as its parent.
			LayoutDescription description = new LayoutDescription(a.getValue("name"), size(a));
			_aveDocument.getLayoutDescriptions().add(description);
			return description;
		} else if (name.equals("browseBar") || name.equals("spreadBar") || name.equals("stackBar")) {
			((LayoutDescription) parent).setBrowseBar(browseBar(name, a));
		} else if (name.equals("menuBar")) {
			MenuBarDescription menuBar = new MenuBarDescription();
			menuBar.setBarType((int) number(a, "barType", menuBar.getBarType()));
			menuBar.setPosition((int) number(a, "position", menuBar.getPosition()));
			menuBar.setColor(color(a, "color", menuBar.getColor()));
			menuBar.setHeight((int) number(a, "height", menuBar.getHeight()));
			menuBar.setTranslucent(bool(a, "translucent", menuBar.isTranslucent()));
			_aveDocument.setMenuBar(menuBar);
			return menuBar;
		} else if (parent instanceof MenuBarDescription && name.equals("item")) {
			MenuBarItemDescription item = new MenuBarItemDescription();
			item.setType((int) number(a, "type", 0));
			item.setTitle(a.getValue("title"));
			item.setImageFilePath(path(a.getValue("image")));
			item.setTextColor(color(a, "textColor", item.getTextColor()));
			((MenuBarDescription) parent).addItem(item);
		} else if (name.equals("sideToolbar")) {
			SideToolbarDescription toolbar = new SideToolbarDescription();
			toolbar._side = SideToolbarDescription.Side.valueOf(string(a, "side", "RIGHT"));
			toolbar._dpSize = (int) number(a, "size", 64);
			toolbar._backgroundColor = color(a, "backgroundColor", Color.TRANSPARENT);
			_aveDocument.setSideToolbarDescription(toolbar);
			return toolbar;
		} else if (name.equals("toc")) {
			// The table of contents has an untitled root. Each entry is added under the current
			// entry and then becomes current itself, so nested entry tags build the tree.
			_currentTocEntry = new TocContent(null, null, null, null);
			_aveDocument.setTocContent(_currentTocEntry);
			return _currentTocEntry;
		} else if (name.equals("entry")) {
			TocContent entry = new TocContent(a.getValue("title"), a.getValue("subTitle"), path(a.getValue("preview")),
					ReaderLocation.decode(a.getValue("location")));
			_currentTocEntry.getChildren().add(entry);
			_currentTocEntry = entry;
			return entry;
		} else if (name.equals("gallery")) {
			return startGallery(a);
		} else if (name.equals("article")) {
			_currentArticle = new Article(_aveDocument, a.getValue("title"));
			_aveDocument.getArticles().add(_currentArticle);
		} else if (name.equals("layout")) {
			// Chooses the article's layout for the named description; when no description has that
			// name, the first one is used.
			_currentLayout = _currentArticle.getLayout(layoutDescription(a.getValue("name"), null));
		} else if (name.equals("page")) {
			return startPage(a);
		} else if (name.equals("spread")) {
			// A spread takes the next screen position once; its pages share that position and
			// differ only by their place within the spread.
			_currentScreenIndex = currentLayout().getPages().size();
			_spreadPages = new ArrayList<Page>();
			_spreadScenes = new ArrayList<String>();
			_spreadIndex = a.getValue("index");
			_spreadTransition = null;
		} else if (name.equals("scene")) {
			// Every scene's frame is stored. Only scenes read inside a spread tag are tied to that
			// spread, in endSpread.
			_aveDocument.getSceneRect().put(a.getValue("id"), rect(a.getValue("frame")));
			// Scenes belong to spreads (the reader places them on a spread's pages).
			if (_spreadPages != null) {
				_spreadScenes.add(a.getValue("id"));
			}
		} else if (name.equals("transition")) {
			PageTransition.ParallaxItem parallax = new PageTransition.ParallaxItem(
					PageTransition.ParallaxType.valueOf(string(a, "parallax", "NONE")), number(a, "amplitude", 0));
			PageTransition transition = new PageTransition(PageTransition.TransitionType.valueOf(string(a, "type", "NONE")),
					bool(a, "fade", false), parallax);
			// Inside a page the transition belongs to the page; otherwise it is kept for the
			// spread. A spread's start tag resets it, so the transition must follow that tag.
			if (_currentPage != null) {
				_currentPage.setTransition(transition);
			} else {
				_spreadTransition = transition;
			}
		} else if (name.equals("anchor")) {
			// An anchor at document level carries no element id; anchors inside an element are
			// registered in startElementChild with that element's id.
			registerAnchor(new Anchor(a.getValue("name"), null));
		} else {
			// Any other tag is taken as a layout element. An unknown name logs and yields null,
			// which is pushed as NONE, so its children are read as document-level tags.
			return createLayoutElement(name, a);
		}
		return NONE;
	}

	protected void startDocumentRoot(Attributes a) {
		_aveDocument.setDocTitle(a.getValue("title"));
		_aveDocument.setReadingOptions(bool(a, "rightToLeft", false), bool(a, "swipe", true),
				AVEDocument.NavigationModeType.valueOf(string(a, "articleNavigation", "SWIPE")), (int) number(a, "pagingMode", 0),
				bool(a, "fadeTransition", false), bool(a, "search", false));
	}

	/**
	 * Attributes missing from the tag keep the defaults of the bar's own constructor, except
	 * alwaysVisible and enable, which default to false and true.
	 */
	private BrowseBarDescription browseBar(String name, Attributes a) {
		BrowseBarDescription bar;
		if (name.equals("spreadBar")) {
			bar = new SpreadBarDescription();
			((SpreadBarDescription) bar).setUseArrows(bool(a, "useArrows", false));
		} else if (name.equals("stackBar")) {
			bar = new StackBarDescription((int) number(a, "articleGap", 0), (int) number(a, "pageGap", 0),
					number(a, "scrollDeceleration", 0));
		} else {
			bar = new BrowseBarDescription();
		}
		bar.setColor(color(a, "color", bar.getColor()));
		bar.setHeight((int) number(a, "height", bar.getHeight()));
		bar.setTranslucent(bool(a, "translucent", bar.isTranslucent()));
		bar.setPosition((int) number(a, "position", bar.getPosition()));
		bar.setAlwaysVisible(bool(a, "alwaysVisible", false));
		bar.setEnable(bool(a, "enable", true));
		return bar;
	}

	private AVEGallery startGallery(Attributes a) {
		AVEGallery gallery = new AVEGallery();
		AVEGalleryDescription description = gallery.getGalleryDescription();
		description.setBackgroundColor(color(a, "backgroundColor", description.getBackgroundColor()));
		description.setFullScreenBackgroundColor(color(a, "fullScreenBackgroundColor", description.getFullScreenBackgroundColor()));
		description.setBackgroundImage(path(a.getValue("backgroundImage")));
		description.setGroupsHeight((int) number(a, "groupsHeight", 0));
		description.setSliderWidth((int) number(a, "sliderWidth", 0));
		description.setSliderImages(path(a.getValue("sliderCursor")), path(a.getValue("sliderLeft")),
				path(a.getValue("sliderRight")));
		_aveDocument.setGallery(gallery);
		return gallery;
	}

	/** The layout description of the name, or the first one; a default one is made when there is none. */
	private LayoutDescription layoutDescription(String name, Constants.Size defaultSize) {
		// A null name matches the first description. An unknown name also gets the first
		// description when there is one. Only an empty list gets a new description, with the given
		// name and the given size or an empty size.
		List<LayoutDescription> descriptions = _aveDocument.getLayoutDescriptions();
		for (LayoutDescription description : descriptions) {
			if (name == null || name.equals(description.getName())) {
				return description;
			}
		}
		if (descriptions.isEmpty()) {
			descriptions.add(new LayoutDescription(name, defaultSize != null ? defaultSize : new Constants.Size()));
		}
		return descriptions.get(0);
	}

	private Layout currentLayout() {
		return _currentLayout != null ? _currentLayout : _currentArticle.getLayout(layoutDescription(null, null));
	}

	private Page startPage(Attributes a) {
		Constants.Size size = size(a);
		// Called only for its side effect: when the document declares no layout description, the
		// first page read sets the default description's size.
		layoutDescription(null, size);
		if (_spreadPages == null) {
			// Outside a spread a page takes the next screen index; inside one, the spread's index
			// set at its start is kept.
			_currentScreenIndex = currentLayout().getPages().size();
		}
		String pageIndex = string(a, "pageIndex", "0");
		// index defaults to pageIndex, which itself defaults to "0".
		Page page = new Page(string(a, "name", ""), pageIndex, string(a, "index", pageIndex), size,
				_aveDocument.getReaderSettings());
		page.setImages(path(a.getValue("thumbnail")), path(a.getValue("preview")));
		page.setPageContentMode((int) number(a, "contentMode", 0));
		// The position is (article, screen, place in spread). A lone page is at 0, and the third
		// page of a spread is at 2, the number of pages before it.
		page.setPosition(getCurrentArticleIndex(), _currentScreenIndex, _spreadPages == null ? 0 : _spreadPages.size());
		_currentPage = page;
		return page;
	}

	private void endPage(Page page) {
		if (_spreadPages != null) {
			_spreadPages.add(page);
		} else {
			currentLayout().getPages().add(page);
		}
		_currentPage = null;
	}

	private void endSpread() {
		// Scales every page of the spread to the tallest page's height, keeping each page's
		// aspect. Pages of 100x200 and 150x300 both become 300 high, and the first becomes 150
		// wide. The sizes are changed in place.
		if (_options.uniformSizeInScreenFrame) {
			double height = 0;
			for (Page page : _spreadPages) {
				height = Math.max(height, page.getSize().height);
			}
			for (Page page : _spreadPages) {
				page.getSize().width *= height / page.getSize().height;
				page.getSize().height = height;
			}
		}
		// Without an index attribute, the spread takes its first page's index.
		Spread spread = new Spread(_spreadIndex != null ? _spreadIndex : _spreadPages.get(0).getIndex(), _spreadPages,
				_aveDocument.getReaderSettings());
		spread.setPosition(getCurrentArticleIndex(), _currentScreenIndex, 0);
		spread.setTransition(_spreadTransition);
		currentLayout().getPages().add(spread);
		for (String scene : _spreadScenes) {
			_aveDocument.getScenes().put(scene, spread);
		}
		// Clearing _spreadPages ends spread mode, so following pages get their own screen index
		// again.
		_spreadPages = null;
	}

	// ------------------------------
	// Layout elements
	// ------------------------------

	private LayoutElementDescription createLayoutElement(String name, Attributes a) {
		LayoutElementDescription element;
		if (name.equals("image")) {
			element = image(a);
		} else if (name.equals("imageCollection")) {
			element = new LEImageCollectionDescription();
		} else if (name.equals("animatedImage")) {
			element = new LEAnimatedImageDescription();
		} else if (name.equals("video")) {
			element = new LEVideoDescription(fileSource(a.getValue("file")));
		} else if (name.equals("webView")) {
			LEWebViewDescription webView = new LEWebViewDescription();
			webView.setFileSource(fileSource(a.getValue("file")), bool(a, "preload", false));
			webView.setAbilities(bool(a, "scale", false), bool(a, "scroll", false), bool(a, "scrollContent", true),
					bool(a, "transparent", false));
			if (a.getValue("alternateImage") != null) {
				LEImageDescription alternateImage = new LEImageDescription();
				alternateImage.setSources(fileSource(a.getValue("alternateImage")), null, null);
				webView.setAlternateImageDescription(alternateImage);
			}
			element = webView;
		} else if (name.equals("quiz")) {
			LEQuizzDescription quiz = new LEQuizzDescription();
			quiz.setRules((int) number(a, "maxAttempt", 0), bool(a, "autoSave", false), number(a, "maxScore", 0),
					number(a, "passScore", 0));
			quiz.setActivity(a.getValue("activityId"), a.getValue("activityName"), a.getValue("activityDescription"));
			quiz.getLayoutElementIds().addAll(list(a.getValue("elements")));
			quiz.getAttemptBoxesList().addAll(list(a.getValue("attemptBoxes")));
			element = quiz;
		} else if (name.equals(LEElementQuizzDescription.NODE_ELEMENT_QUIZ)) {
			_currentQuiz = new LEElementQuizzDescription();
			_currentQuiz.setElementQuizId(a.getValue("id"));
			element = _currentQuiz;
		} else if (name.equals("dragDrop")) {
			LEMultipleDragDropDescription dragDrop = new LEMultipleDragDropDescription();
			dragDrop.setQuestion(a.getValue("question"));
			element = dragDrop;
		} else if (name.equals("multiTrigger")) {
			element = new LEMultiTriggerDescription();
		} else if (name.equals("slider")) {
			element = new LEAnimatedSliderDescription();
		} else if (name.equals("physics")) {
			LEPhysicsLightDescription physics = new LEPhysicsLightDescription();
			physics.setWorld(a.getValue("world"), number(a, "gravity", 10), bool(a, "accelerometer", false),
					bool(a, "maze", false), bool(a, "dragDrop", false), number(a, "bounce", 1));
			element = physics;
		} else if (name.equals("map")) {
			element = map(a);
		} else if (name.equals("pdf") || name.equals("backgroundPdf")) {
			LEPDFDescription pdf = name.equals("pdf") ? new LEPDFDescription() : new LEBackgroundPDFDescription();
			pdf.setPDFPage(fileSource(a.getValue("file")), (int) number(a, "pageIndex", 0), bool(a, "tileOnlyWhenScaled", false));
			if (pdf instanceof LEBackgroundPDFDescription) {
				((LEBackgroundPDFDescription) pdf).setImages(path(a.getValue("background")), path(a.getValue("thumb")),
						path(a.getValue("preview")), (int) number(a, "previewWidth", 0), (int) number(a, "previewHeight", 0));
			}
			element = pdf;
		} else {
			Log.w(LOG_TAG, "Unknown tag " + name);
			return null;
		}
		// Attributes shared by every element kind, applied after the kind-specific ones.
		element.setID(a.getValue("id"));
		element.setTypeID(a.getValue("typeId"));
		element.setDisplayName(a.getValue("name"));
		element.getGroupsIDs().addAll(list(a.getValue("groups")));
		element.setHidden(bool(a, "hidden", false));
		element.setPersistent(bool(a, "persistent", false));
		element.setUserInteractionEnable(bool(a, "userInteraction", true));
		element.setBackgroundColor(color(a, "backgroundColor", element.getBackgroundColor()));
		element.setReaderSettings(_aveDocument.getReaderSettings());
		if (_currentPage != null) {
			element.setParentPage(_currentPage);
			// The frame defaults to the whole page, "0;0;1;1" as x;y;width;height fractions. The
			// page size is passed only when the element is read inside a page; elements in a
			// toolbar or gallery get null.
			element.setRelativeFrame(rect(string(a, "frame", "0;0;1;1")), _currentPage.getSize());
		} else {
			element.setRelativeFrame(rect(string(a, "frame", "0;0;1;1")), null);
		}
		// Ties the element to a scene by its id, so an element without an id is tied under a null
		// id.
		if (a.getValue("scene") != null) {
			_aveDocument.setSceneOfLayoutElement(element.getID(), a.getValue("scene"));
		}
		return element;
	}

	private LEImageDescription image(Attributes a) {
		LEImageDescription image = new LEImageDescription();
		image.setSources(fileSource(a.getValue("file")), fileSource(a.getValue("thumb")), a.getValue("fileName"));
		image.setCaptions(bool(a, "showCaption", false), a.getValue("caption"), a.getValue("fullScreenCaption"));
		image.setGalleryGroup(a.getValue("galleryGroup"));
		image.setDisplay(bool(a, "transparent", false), color(a, "cellBackgroundColor", Color.BLACK),
				bool(a, "backgroundEnrichment", false));
		if (a.getValue("contentRect") != null) {
			Constants.Rect content = rect(a.getValue("contentRect"));
			// contentRect is given as x;y;width;height but stored as left, top, right, bottom:
			// 0.1;0.2;0.5;0.5 becomes 0.1, 0.2, 0.6, 0.7.
			image.setRelativeContentRect((float) content.origin.x, (float) content.origin.y,
					(float) (content.origin.x + content.size.width), (float) (content.origin.y + content.size.height));
		}
		return image;
	}

	private LEMapDescription map(Attributes a) {
		LEMapDescription map = new LEMapDescription();
		map.setMapType(LEMapDescription.LEMapType.getMapType((int) number(a, "mapType", 2)));
		map.setPanEnabl(bool(a, "pan", true));
		map.setZoomEnabl(bool(a, "zoom", true));
		map.setShowUserLocation(bool(a, "userLocation", false));
		map.setFileSource(fileSource(a.getValue("file")));
		// Each toolbar entry must be a whole number, or Integer.parseInt throws
		// NumberFormatException.
		for (String item : list(a.getValue("toolbar"))) {
			map.setToolBarItems(LEMapDescription.LEMapItems.getMapItem(Integer.parseInt(item)));
		}
		return map;
	}

	/** The tags inside a layout element: animation, anchors, action lists and each kind's parts. */
	private Object startElementChild(LayoutElementDescription element, String name, Attributes a) {
		if (name.equals("animation")) {
			AnimationDescription animation = new AnimationDescription((long) number(a, "duration", 1000),
					(long) number(a, "delay", 0), bool(a, "loop", false), bool(a, "reverse", false), bool(a, "autoPlay", false),
					(int) number(a, "easing", 0), (int) number(a, "alpha", 0));
			if (a.getValue("path") != null) {
				// Path points written as "x,y;x,y" are flattened into one list by turning commas
				// into ';': "0,0;1,1" gives 0, 0, 1, 1.
				animation.setPathPoints(floats(a.getValue("path").replace(',', ';')));
			}
			// Scale defaults to 1;1 and offset to the middle, 0.5;0.5. A value given with fewer
			// than two numbers throws ArrayIndexOutOfBoundsException.
			float[] scale = floats(string(a, "scale", "1;1"));
			float[] offset = floats(string(a, "offset", "0.5;0.5"));
			animation.setScale(scale[0], scale[1]);
			animation.setOffset(offset[0], offset[1]);
			element.setAnimationDescription(animation);
		} else if (name.equals("anchor")) {
			registerAnchor(new Anchor(a.getValue("name"), element.getID()));
		} else if (name.equals("actionList")) {
			// An actionList pushes its key as a String. The actions inside see that key as their
			// parent, and addAction finds the element one place below it on the stack.
			return a.getValue("key");
		} else if (element instanceof LEImageDescription && name.equals("kenBurns")) {
			String start = a.getValue("start");
			String end = a.getValue("end");
			((LEImageDescription) element).setKenBurnsDescription(new LEImageDescription.KenBurnsDescription(
					(int) number(a, "curve", 0), (int) number(a, "mode", 0), (long) number(a, "delay", 0),
					(long) number(a, "duration", 5000), number(a, "amplitude", 0), start == null ? null : floats(start),
					end == null ? null : floats(end), bool(a, "relative", true)));
		} else if (element instanceof LEImageDescription && name.equals("panZoom")) {
			((LEImageDescription) element).setPanZoom((int) number(a, "tileWidth", 256), a.getValue("tilesExtension"),
					a.getValue("reelFormat"), (int) number(a, "width", 0), (int) number(a, "height", 0));
		} else if (name.equals("scrollZone")) {
			// The frame needs four numbers: x, y, width and height of the zone.
			float[] zone = floats(a.getValue("frame"));
			// Unlike the valueOf reads, an unrecognised direction falls back to NONE instead of
			// throwing.
			LEWebViewDescription.ScrollableZone.Dir dir = LEWebViewDescription.ScrollableZone.Dir.NONE;
			String direction = string(a, "dir", "NONE");
			if (direction.equals("VERTICAL")) {
				dir = LEWebViewDescription.ScrollableZone.Dir.VERTICAL;
			} else if (direction.equals("HORIZONTAL")) {
				dir = LEWebViewDescription.ScrollableZone.Dir.HORIZONTAL;
			} else if (direction.equals("BOTH")) {
				dir = LEWebViewDescription.ScrollableZone.Dir.BOTH;
			}
			((LEWebViewDescription) element).getScrollableZones().add(new LEWebViewDescription.ScrollableZone(a.getValue("id"),
					a.getValue("parent"), zone[0], zone[1], zone[2], zone[3], dir));
		} else if (name.equals("zone")) {
			// The highlight colour stays null when the attribute is absent, not a default colour.
			LEMultipleDragDropDescription.ActionZoneDragItemData data = new LEMultipleDragDropDescription.ActionZoneDragItemData(
					a.getValue("zone"), a.getValue("item"),
					LEMultipleDragDropDescription.ZoneType.valueOf(string(a, "type", "DROP")), bool(a, "correct", false),
					number(a, "score", 0), a.getValue("highlight") == null ? null : color(a, "highlight", 0));
			((LEMultipleDragDropDescription) element).addActionZoneDragItemData(data);
			return data;
		} else if (name.equals("trigger")) {
			((LEMultiTriggerDescription) element).addTrigger(a.getValue("name"), bool(a, "value", false));
		} else if (name.equals("cell")) {
			LEAnimatedSliderDescription.Cell cell = new LEAnimatedSliderDescription.Cell(a.getValue("title"),
					a.getValue("description"), path(a.getValue("image")));
			((LEAnimatedSliderDescription) element).getCells().add(cell);
			return cell;
		} else if (name.equals("body")) {
			PhysicsBody body = new PhysicsBody();
			body.setIdBody(a.getValue("id"));
			// The image id defaults to the body's own id.
			body.setIdImg(string(a, "image", a.getValue("id")));
			body.setBodyName(a.getValue("name"));
			body.setDraggable(bool(a, "draggable", false));
			body.setDropable(bool(a, "dropable", false));
			body.setBullet(bool(a, "bullet", false));
			body.setFixedRot(bool(a, "fixedRotation", false));
			body.setStatic(bool(a, "static", false));
			// Every body starts enabled; the tag has no attribute for this.
			body.setEnable(true);
			body.setWasEnable(true);
			body.setGravityScale(number(a, "gravityScale", 1));
			body.setLinearDamping(number(a, "linearDamping", 0));
			body.setAngle(number(a, "angle", 0));
			body.setCollisionType((int) number(a, "collisionType", 1));
			body.setFilterList((int) number(a, "filter", 0xFFFF));
			((LEPhysicsLightDescription) element).getBodyList().add(body);
			return body;
		} else if (name.equals("shape")) {
			// A shape arrives with the body as its stack parent and a null element, so the body is
			// taken from the top of the stack.
			PhysicsBody body = (PhysicsBody) _stack.peek();
			body.addToShapeList(new PhysicsShape(PhysicsShape.Type.valueOf(string(a, "type", "SQUARE")), a.getValue("frame"),
					number(a, "density", 1), number(a, "friction", 0.3f), number(a, "elasticity", 0.5f), bool(a, "sensor", false)));
		} else if (name.equals("collision")) {
			PhysicsCollisionAction collision = new PhysicsCollisionAction(string(a, "type", "contact"), a.getValue("first"),
					a.getValue("second"));
			((LEPhysicsLightDescription) element).getCollisionList().add(collision);
			return collision;
		} else if (name.equals("start")) {
			((LEMapDescription) element).setStartPosition(new MapStartPosition(latLng(a), number(a, "zoom", 10)));
		} else if (name.equals("pin")) {
			((LEMapDescription) element).setAnnotations(new MapAnnotationDescription(latLng(a), a.getValue("title"),
					a.getValue("subTitle"), MapAnnotationDescription.MapPinColor.valueOf(string(a, "color", "RED")),
					bool(a, "callout", true)));
		} else if (name.equals("button")) {
			MapImageButtonDescription button = new MapImageButtonDescription(fileSource(a.getValue("file")));
			String kind = string(a, "kind", "toolbar");
			// Any kind other than the two full-screen ones, including a missing kind, makes a
			// toolbar button.
			if (kind.equals("fullScreen")) {
				((LEMapDescription) element).setImageButtonFullScreen(button);
			} else if (kind.equals("quitFullScreen")) {
				((LEMapDescription) element).setImageButtonQuitFullScreen(button);
			} else {
				((LEMapDescription) element).setToolBarImageButton(button);
			}
		} else {
			// Any other tag inside an element is read as a document tag with the element as
			// parent. This is how the images inside an image collection, animated image or gallery
			// are created.
			return startDocumentTag(element, name, a);
		}
		return NONE;
	}

	private MapStartPosition.LatLng latLng(Attributes a) {
		return new MapStartPosition.LatLng(number(a, "lat", 0), number(a, "lng", 0));
	}

	/** Adds an element that ends to what holds it. */
	private void addLayoutElement(Object parent, LayoutElementDescription element) {
		// Only an element read directly in a page joins the page. Elements in a toolbar, gallery,
		// collection or animated image are added to that holder instead.
		if (parent instanceof Page) {
			((Page) parent).getLayoutElements().add(element);
			// Elements with an id are indexed by (article, screen); an element with id "x" on the
			// fifth screen of article 2 maps to (2, 4).
			if (element.getID() != null) {
				_aveDocument.getLayoutElementByPage().put(element.getID(),
						new android.graphics.Point(getCurrentArticleIndex(), _currentScreenIndex));
			}
		} else if (parent instanceof SideToolbarDescription) {
			((SideToolbarDescription) parent)._layoutElements.add(element);
		} else if (parent instanceof AVEGallery && element instanceof LEImageDescription) {
			((AVEGallery) parent).getImageCollection().add((LEImageDescription) element);
		} else if (parent instanceof LEImageCollectionDescription && element instanceof LEImageDescription) {
			((LEImageCollectionDescription) parent).getImages().add((LEImageDescription) element);
		} else if (parent instanceof LEAnimatedImageDescription && element instanceof LEImageDescription) {
			((LEAnimatedImageDescription) parent).getFrames().add((LEImageDescription) element);
		}
	}

	// ------------------------------
	// Quiz questions (the tags and values of LEElementQuizzDescription)
	// ------------------------------

	private void startQuizTag(LEElementQuizzDescription quiz, String name, Attributes a) {
		if (name.equals(LEElementQuizzDescription.NODE_CHILD_CHOICE) || name.equals(LEElementQuizzDescription.NODE_CHILD_CHECKBOX)) {
			// The correctness is kept until the end tag, where it is paired with the answer's
			// text.
			_answerCorrect = bool(a, "correct", false);
		} else if (name.equals(LEElementQuizzDescription.NODE_CHILD_TEXT_STYLE)) {
			TextStyle style = new TextStyle();
			String font = a.getValue("font");
			if (font != null) {
				// A font name also looks up its file path; without a font attribute the style
				// keeps its own font.
				style.setTextFont(font, getFontPath(font));
			}
			style.setTextSize(number(a, "size", 14));
			style.setTextColor(string(a, "color", style.getTextColor()));
			style.setTextAlignment(string(a, "alignment", style.getTextAlignment()));
			style.setLineSpacing(number(a, "lineSpacing", 0));
			style.setKern(number(a, "kern", 0));
			quiz.setTextStyle(style);
		}
	}

	private void endQuizTag(LEElementQuizzDescription quiz, String name, String text) {
		if (name.equals(LEElementQuizzDescription.NODE_ELEMENT_TYPE)) {
			quiz.setElementType(text);
		} else if (name.equals(LEElementQuizzDescription.NODE_QUESTION)) {
			quiz.setQuestion(text);
		} else if (name.equals(LEElementQuizzDescription.NODE_VALUE_ID)) {
			quiz.setElementQuizId(text);
		} else if (name.equals(LEElementQuizzDescription.NODE_CHILD_OBJECT_REFERENCE)) {
			quiz.addLayoutElementId(text);
		} else if (name.equals(LEElementQuizzDescription.NODE_VALUE_BACKGROUND_COLOR)) {
			// Color.parseColor throws IllegalArgumentException on text it cannot read as a colour.
			quiz.setBackgroundColor(Color.parseColor(text));
		} else if (name.equals(LEElementQuizzDescription.NODE_CHILD_CHOICE) || name.equals(LEElementQuizzDescription.NODE_CHILD_CHECKBOX)) {
			// Pairs the answer's text with the correctness read from its start tag.
			quiz.addAnswer(text, _answerCorrect);
		} else if (name.equals(LEElementQuizzDescription.NODE_VALUE_PATH)) {
			// Path values are made absolute against the document folder, as other paths in this
			// class are.
			quiz.updateValue(name, path(text));
		} else if (text.length() > 0 && quiz.getLEElementQuiz() != null) {
			// Any other tag with non-empty text is stored under its tag name, but only once the
			// quiz holds a question object; empty or whitespace-only text is dropped.
			quiz.updateValue(name, text);
		}
	}

	// ------------------------------
	// Actions
	// ------------------------------

	private AveActionDescription startAction(Object parent, Attributes a) {
		// A missing typeId is read as the empty string and, like any other unlisted type, makes a
		// generic action.
		String typeId = string(a, "typeId", "");
		AveActionDescription action;
		if (typeId.equals("goToWeb")) {
			action = new AveActionGoToWeb(a.getValue("url"), bool(a, "extern", false));
		} else if (typeId.equals("goToMarker")) {
			action = new AveActionGoToMarker();
			((AveActionGoToMarker) action).setMarkerId(a.getValue("marker"));
		} else if (typeId.equals("showPopup")) {
			action = new AveActionShowPopup((int) number(a, "popupType", 0));
		} else if (typeId.equals("photoCapture")) {
			// The ratio defaults apply when the attributes are missing; the attributes are read as
			// floats like all numbers here.
			action = new AveActionPhotoCapture((int) number(a, "type", 832), number(a, "portraitRatio", 0.75f),
					number(a, "landscapeRatio", 1.33f));
		} else if (typeId.equals("setTapActions")) {
			action = new AveActionSetTapActions((int) number(a, "executions", 1));
		} else if (typeId.equals("changeContentIndex")) {
			action = new AveActionChangeContentIndex();
			((AveActionChangeContentIndex) action).setIndex((int) number(a, "index", 0));
		} else if (typeId.equals("mediaGoTo")) {
			action = new AveActionMediaGoTo();
			((AveActionMediaGoTo) action).setTargetPosition((int) number(a, "position", 0));
			((AveActionMediaGoTo) action).setPlaying(bool(a, "playing", true));
		} else if (typeId.equals("mapGoToLocation")) {
			AveActionMapGoToLocation mapAction = new AveActionMapGoToLocation();
			mapAction.setLatitude(number(a, "lat", 0));
			mapAction.setLongitude(number(a, "lng", 0));
			mapAction.setZoom(number(a, "zoom", 10));
			mapAction.setMapType(LEMapDescription.LEMapType.getMapType((int) number(a, "mapType", 2)));
			action = mapAction;
		} else {
			AveGenAction genAction = new AveGenAction(a.getValue("name"));
			genAction.setTypeId(typeId);
			genAction.setActionKey(a.getValue("key"));
			// Capture begins with the action's own start tag. The SAX callbacks append its
			// children, text and end tag until the matching end, where endElement hands the XML
			// over.
			_actionXml = appendStartTag(new StringBuilder(), "action", a);
			_actionXmlDepth = 0;
			action = genAction;
		}
		// The trigger defaults to Click; any other value must name a TriggerType constant exactly.
		action.setTriggerType(AveActionDescription.TriggerType.valueOf(string(a, "trigger", "Click")));
		action.setContentId(a.getValue("contentId"));
		// The action is attached as soon as it starts, so it is already in place when nested
		// actions, such as a setTapActions' tap actions, are added to it.
		addAction(parent, action);
		return action;
	}

	private void addAction(Object parent, AveActionDescription action) {
		if (parent instanceof String) {
			// toArray lists the stack from the top: [0] is the key pushed by actionList, and [1]
			// is the element that holds that actionList.
			Object[] open = _stack.toArray();
			((LayoutElementDescription) open[1]).addAveAction((String) parent, action);
		} else if (parent instanceof LayoutElementDescription) {
			((LayoutElementDescription) parent).addAveAction(null, action);
		} else if (parent instanceof LEAnimatedSliderDescription.Cell) {
			((LEAnimatedSliderDescription.Cell) parent).getActions().add(action);
		} else if (parent instanceof LEMultipleDragDropDescription.ActionZoneDragItemData) {
			((LEMultipleDragDropDescription.ActionZoneDragItemData) parent).getAveActionDescriptions().add(action);
		} else if (parent instanceof PhysicsCollisionAction) {
			// Here [0] is the collision and [1] the physics element it belongs to.
			Object[] open = _stack.toArray();
			((LEPhysicsLightDescription) open[1]).getAction().getAveActionsList((PhysicsCollisionAction) parent).add(action);
		} else if (parent instanceof AveActionSetTapActions) {
			((AveActionSetTapActions) parent).getTapActions().add(action);
		}
	}

	private static StringBuilder appendStartTag(StringBuilder xml, String name, Attributes a) {
		xml.append('<').append(name);
		for (int i = 0; i < a.getLength(); i++) {
			// Attribute values are escaped like text, so quotes and ampersands in them keep the
			// copied tag readable.
			xml.append(' ').append(a.getQName(i)).append("=\"").append(TextUtils.htmlEncode(a.getValue(i))).append('"');
		}
		return xml.append('>');
	}

	// ------------------------------
	// Values
	// ------------------------------

	protected static String string(Attributes a, String name, String defaultValue) {
		String value = a.getValue(name);
		return value != null ? value : defaultValue;
	}

	protected static boolean bool(Attributes a, String name, boolean defaultValue) {
		String value = a.getValue(name);
		return value != null ? Constants.parseBoolean(value) : defaultValue;
	}

	protected static float number(Attributes a, String name, float defaultValue) {
		String value = a.getValue(name);
		// Every number is parsed as a float and the callers cast it, so "2.7" read as an int gives
		// 2. A malformed number throws NumberFormatException.
		return value != null ? Float.parseFloat(value) : defaultValue;
	}

	protected static int color(Attributes a, String name, int defaultValue) {
		String value = a.getValue(name);
		return value != null ? Color.parseColor(value) : defaultValue;
	}

	protected static Constants.Size size(Attributes a) {
		return new Constants.Size(number(a, "width", 0), number(a, "height", 0));
	}

	protected static List<String> list(String value) {
		// An absent or empty value gives a new empty list. Otherwise the split result comes back
		// as a fixed-size list, which callers here only copy from.
		return TextUtils.isEmpty(value) ? new ArrayList<String>() : Arrays.asList(value.split(";"));
	}

	protected static float[] floats(String value) {
		String[] items = value.split(";");
		float[] numbers = new float[items.length];
		for (int i = 0; i < items.length; i++) {
			// Each item is trimmed first, so "1; 2" gives 1 and 2. A non-numeric item throws
			// NumberFormatException.
			numbers[i] = Float.parseFloat(items[i].trim());
		}
		return numbers;
	}

	protected static Constants.Rect rect(String value) {
		float[] frame = floats(value);
		// Needs at least four numbers, x;y;width;height, or it throws
		// ArrayIndexOutOfBoundsException.
		return new Constants.Rect(frame[0], frame[1], frame[2], frame[3]);
	}

	/** The absolute path of a path of the document, or null. */
	protected String path(String relativePath) {
		// The document folder and the relative path are joined without any check that the file
		// exists.
		return relativePath == null ? null : _documentPath + File.separator + relativePath;
	}

	/** The source of a path of the document (a file or a folder), or of a URL; null for none. */
	protected FileSource fileSource(String value) {
		if (value == null) {
			return null;
		}
		FileSource source = new FileSource();
		source.setRelativePath(value);
		// URLs are kept as they are, and the given value is used as the absolute path.
		if (value.startsWith("http://") || value.startsWith("https://")) {
			source.setType(Constants.FileSourceType.URL);
			source.setAbsoluteFilePath(value);
		} else {
			source.setAbsoluteFilePath(path(value));
			// Whether a local path is a folder is checked on disk when the tag is read; a path
			// that does not exist counts as a file.
			source.setType(new File(path(value)).isDirectory() ? Constants.FileSourceType.Folder : Constants.FileSourceType.File);
		}
		return source;
	}
}
