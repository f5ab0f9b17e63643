/*
 * Parses a magazine document unpacked into a fresh temporary folder and checks the model built
 * from it: articles, screens, spreads, anchors, the table of contents, layout elements, fonts,
 * page captions, preview bitmaps, default menu bars and location mapping. Each test goes through
 * the same factory call, with the document type and the path of the XML file. Some tests rewrite
 * document.xml or add another XML file before parsing. That is only harmless because the folder
 * rule gives every test its own copy.
 */
package com.ralvavan.dp.reader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedSliderDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import com.ralvavan.dp.reader.SampleReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentParserTest {

	/**
	 * A new folder per test, deleted afterwards, so a test that rewrites document.xml can't affect
	 * the others.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private File _root;

	/** Unpacks the sample issue that the server stand-in serves. */
	@Before
	public void unpackSample() throws Exception {
		_root = _folder.newFolder("sample");
		SampleReader.unpack("sample.zave", _root);
	}

	/**
	 * The factory picks a parser for the type, and parseDocument builds the model. As the
	 * missing-file test shows, that call returns null when the file isn't there.
	 */
	private AVEDocument parse(Constants.AVEDocumentType type, File documentXml) {
		return AVEDocumentParserFactory.getFactory().getDocumentParser(RuntimeEnvironment.getApplication(), type,
				documentXml.getPath(), null).parseDocument();
	}

	private AVEDocument parseSample() {
		return parse(Constants.AVEDocumentType.AVEDocumentTypeMag, new File(_root, "document.xml"));
	}

	@Test
	public void sampleIsParsedIntoArticlesPagesSpreadsAnchorsAndToc() {
		AVEDocument doc = parseSample();

		assertEquals("Sample issue", doc.getDocTitle());
		assertEquals(2, doc.getArticles().size());
		// Article 0 has 3 screens but 4 pages, because its second screen is a spread that holds
		// two pages.
		assertEquals(3, doc.getArticle(0).getNbrTotalScreen());
		assertEquals(4, doc.getArticle(0).getNbrTotalPages());
		assertTrue(doc.getBestLayout(RuntimeEnvironment.getApplication()).getBrowseBar() instanceof SpreadBarDescription);
		// The screen at index 1 of article 0 is the spread of pages "2" and "3", 1200 wide in all.
		Spread spread = (Spread) doc.getPage(RuntimeEnvironment.getApplication(), 0, 1);
		assertEquals("2;3", spread.getName());
		assertEquals(1200, spread.getSize().width, 0);
		// Paths read article/screen/page, so "0/1/1" is the second page inside that spread.
		assertEquals("0/1/1", spread.getPages().get(1).getLocation().getPath());
		assertSame(spread, doc.getScenes().get("left"));
		assertEquals("left", doc.getSceneIdOfLayoutElement("spread-image"));
		// The point holds the article index (1) and the page index (0) of the quiz page that the
		// "drag" element sits on.
		assertEquals(new android.graphics.Point(1, 0), doc.getLayoutElementByPage().get("drag"));

		Anchor quiz = doc.getAnchor("quiz");
		assertEquals(1, quiz.getArticleIndex());
		assertEquals(0, quiz.getPageIndexInArticle());
		// The first child of the first TOC entry points at "0/1/0": the spread's first page.
		assertEquals("The spread", doc.getTocContent().getChildren().get(0).getChildren().get(0).getTitle());
		assertEquals("0/1/0", ((PagePositionLocation) doc.getTocContent().getChildren().get(0).getChildren().get(0).getLocation()).getPath());
		assertEquals(2, doc.getGallery().getImageCollection().size());
		assertEquals(Constants.PageCaptionSummary.PageIndex, doc.getReaderSettings().getPageCaptionSummary());
	}

	@Test
	public void sampleElementsCarryTheirFields() {
		AVEDocument doc = parseSample();
		// getBestLayout works here without a context.
		List<Page> article0 = doc.getArticle(0).getLayout(doc.getBestLayout(null)).getPages();
		List<Page> article1 = doc.getArticle(1).getLayout(doc.getBestLayout(null)).getPages();

		LEImageDescription cover = (LEImageDescription) article0.get(0).getLayoutElements().get(0);
		assertEquals(new File(_root, "images/square.png").getPath(), cover.getFileSource().getAbsoluteFilePath());
		assertEquals(0.5, cover.getRelativeFrame().size.height, 0);
		assertEquals(800, cover.getAnimationDescription().getDuration());
		assertEquals(1, cover.getAveActions(com.ralvavan.dp.reader.model.actions.AveActionDescription.TriggerType.Click).size());

		List<Page> spreadPages = ((Spread) article0.get(1)).getPages();
		LEAnimatedSliderDescription slider = (LEAnimatedSliderDescription) spreadPages.get(0).getLayoutElements().get(1);
		assertEquals("Disc", slider.getCells().get(1).getTitle());
		LEWebViewDescription web = (LEWebViewDescription) spreadPages.get(1).getLayoutElements().get(0);
		assertEquals(Constants.FileSourceType.File, web.getFileSource().getType());
		assertEquals(LEWebViewDescription.ScrollableZone.Dir.VERTICAL, web.getScrollableZones().get(0).dir);
		assertEquals("https://example.org/", ((com.ralvavan.dp.reader.model.actions.AveActionGoToWeb) web.getAveActionsList("hello").get(0)).getUrl());
		// Setting trigger "a" is accepted but fires nothing yet. Once trigger 1 is set too, the
		// element yields the single gen action, with its XML kept verbatim.
		LEMultiTriggerDescription lamps = (LEMultiTriggerDescription) spreadPages.get(1).getLayoutElements().get(3);
		assertTrue(lamps.setTriggerValue("a", true));
		assertTrue(lamps.getTriggeredAction().isEmpty());
		lamps.setTriggerValue(1, true);
		assertEquals("<action typeId=\"gen\" name=\"show\" contentId=\"web\"></action>", ((AveGenAction) lamps.getTriggeredAction().get(0)).getActionXml());
		LEMapDescription map = (LEMapDescription) article0.get(2).getLayoutElements().get(0);
		assertEquals(12, map.getStartPosition().getZoom(), 0);
		assertEquals(2, map.getAnnotations().size());

		List<com.ralvavan.dp.reader.model.LayoutElementDescription> quizPage = article1.get(0).getLayoutElements();
		// The quiz group lists the ids of the quiz elements it scores, in document order.
		assertEquals(Arrays.asList("q-boxes", "q-choices", "q-text", "q-free", "drag"), ((LEQuizzDescription) quizPage.get(0)).getLayoutElementIds());
		LEElementQuizzDescription boxes = (LEElementQuizzDescription) quizPage.get(3);
		// Only "Blue" is correct, and the checkbox quiz can score at most 2.
		assertEquals(Arrays.asList("Blue"), boxes.getCorrectAnswer());
		assertEquals(2, boxes.getLEElementQuiz().getMaxScore(), 0);
		assertEquals(Arrays.asList("box-a", "box-b"), boxes.getLayoutElementIds());
		assertEquals("multiChoice", ((LEElementQuizzDescription) quizPage.get(4)).getElementType());
		assertTrue(((LEElementQuizzDescription) quizPage.get(5)).isCorrectAnswer("soleil"));
		assertEquals("Write here", ((LEElementQuizzDescription) quizPage.get(6)).getDefaultText());
		// The drag-and-drop element records, per zone and item, whether a drop is correct, and it
		// derives its own maximum score.
		LEMultipleDragDropDescription drag = (LEMultipleDragDropDescription) quizPage.get(9);
		assertTrue(drag.getActionZonesDataMap().getMap().get("target").get("item").isCorrect());
		assertEquals(2, drag.getMaxScore(), 0);

		LEPhysicsLightDescription physics = (LEPhysicsLightDescription) article1.get(1).getLayoutElements().get(3);
		assertEquals(2, physics.getBodyList().size());
		// The action list for the first collision holds one action.
		assertEquals(1, physics.getAction().getAveActionsList(physics.getCollisionList().get(0)).size());
		LEBackgroundPDFDescription pdf = (LEBackgroundPDFDescription) article1.get(2).getLayoutElements().get(0);
		assertEquals(new File(_root, "sample.pdf").getPath(), pdf.getFileSource().getAbsoluteFilePath());
	}

	@Test
	public void documentFontsAreFoundByName() {
		LEElementQuizzDescription boxes = (LEElementQuizzDescription) parseSample().getArticle(1)
				.getPage(RuntimeEnvironment.getApplication(), 0).getLayoutElements().get(3);

		// A font named in the document resolves to a file under the unpacked folder, and that path
		// also appears in the font-face CSS.
		assertEquals(new File(_root, "fonts/SampleSerif.ttf").getPath(), boxes.getTextStyle().getFontPath());
		assertTrue(boxes.getTextStyle().getFontFaceCSSDeclaration().contains("fonts/SampleSerif.ttf"));
	}

	@Test
	public void missingDocumentGivesNullAndBrokenOneAPartialDocument() throws Exception {
		// A document file that doesn't exist gives null rather than an empty document.
		assertNull(parse(Constants.AVEDocumentType.AVEDocumentTypeMag, new File(_root, "missing/document.xml")));

		File xml = new File(_root, "document.xml");
		// The menu bar block is removed first. The file is then cut 30 characters after the start
		// of the "Practise" article tag, which is 26 characters long, so the XML ends
		// mid-document.
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8").replaceFirst("(?s)<menuBar>.*</menuBar>", "");
		Files.write(xml.toPath(), text.substring(0, text.indexOf("<article title=\"Practise\">") + 30).getBytes("UTF-8"));
		// Parsing still yields both articles, the first one complete with its 3 screens, and no
		// menu bar.
		AVEDocument partial = parseSample();
		assertEquals(2, partial.getArticles().size());
		assertEquals(3, partial.getArticle(0).getNbrTotalScreen());
		assertNull(partial.getMenuBar());
	}

	@Test
	public void pageCaptionsIndexesAndSpreadPreview() {
		AVEDocument doc = parseSample();
		Spread spread = (Spread) doc.getPage(RuntimeEnvironment.getApplication(), 0, 1);

		// A spread's caption joins its page captions with a dash.
		assertEquals("2-3", SpreadHelper.getPageCaptionForDisplay(spread));
		assertEquals("3", SpreadHelper.getPageCaptionForDisplay(spread, 1));
		// Page 1 of the spread has index 2 in the article: pages 0, then 1 and 2 in the spread.
		assertEquals(2, SpreadHelper.getPageIndex(spread, 1));
		doc.getReaderSettings().setPageCaptionSummary(Constants.PageCaptionSummary.PageName);
		// Captions follow the reader setting, so switching to page names gives "2" and "3".
		assertEquals(Arrays.asList("2", "3"), SpreadHelper.getPagesDisplay(spread));

		// The spread's preview path holds one path per page, and splitString separates them.
		List<String> previews = SpreadHelper.splitString(spread.getPreviewFilePath());
		Bitmap whole = SpreadHelper.concatBitmaps(previews, new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, 120, false));
		// With a height constraint of 120, the joined previews come out 180 by 120.
		assertEquals(180, whole.getWidth());
		assertEquals(120, whole.getHeight());
		Bitmap sampled = SpreadHelper.concatBitmaps(previews, new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, 40, false));
		// A constraint of 40 does not give a 40-high image: the result is 90 by 60, half of the
		// 180 by 120 above.
		assertEquals(90, sampled.getWidth());
		assertEquals(60, sampled.getHeight());
		// With no constraint and a 45 by 60 point, the result is also 90 by 60.
		Bitmap fitted = SpreadHelper.concatBitmaps(previews, null, new android.graphics.Point(45, 60));
		assertEquals(90, fitted.getWidth());
		assertEquals(60, fitted.getHeight());
	}

	@Test
	public void defaultMenuBarFollowsTheDocument() throws Exception {
		// For a magazine, the default menu bar offers the TOC, search and the browse bar.
		MenuBarDescription mag = MenuBarDescription.getDefaultMenubar(RuntimeEnvironment.getApplication(), parseSample());
		assertTrue(mag.hasItemType(MenuBarItemDescription.TYPE_TOC));
		assertTrue(mag.hasItemType(MenuBarItemDescription.TYPE_SEARCH));
		assertTrue(mag.hasItemType(MenuBarItemDescription.TYPE_BROWSER));

		File pdfXml = new File(_root, "pdf.xml");
		// A one-line document attribute set is enough for the PDF parser to build one article
		// whose first page shows PDF page 0.
		Files.write(pdfXml.toPath(), "<document title=\"One PDF\" pdf=\"sample.pdf\" pageCount=\"1\" width=\"300\" height=\"400\"/>".getBytes("UTF-8"));
		AVEDocument pdf = parse(Constants.AVEDocumentType.AVEDocumentTypePdf, pdfXml);
		assertEquals(0, ((LEBackgroundPDFDescription) pdf.getArticle(0).getPage(null, 0).getLayoutElements().get(0)).getPageIndex());
		MenuBarDescription pdfBar = pdf.getMenuBar();
		// The PDF menu bar drops settings and help, has previous and next page items, and has no
		// browse bar.
		assertFalse(pdfBar.containsItem(MenuBarItemDescription.TYPE_SETTINGS));
		assertFalse(pdfBar.containsItem(MenuBarItemDescription.TYPE_HELP));
		assertTrue(pdfBar.containsItem(MenuBarItemDescription.SPECIAL_TYPE_GOTO_PREVIOUS_PAGE));
		assertTrue(pdfBar.containsItem(MenuBarItemDescription.SPECIAL_TYPE_GOTO_NEXT_PAGE));
		assertFalse(pdfBar.hasItemType(MenuBarItemDescription.TYPE_BROWSER));
	}

	@Test
	public void locationWithoutSectionIsMappedOntoTheArticles() {
		// Section -1 means no section. Screen 4 counts across articles: article 0 has screens 0 to
		// 2, so screen 4 is screen 1 of article 1, giving "1/1/0".
		ReaderLocation location = ReaderLocation.decode("readerLocation://-1/4/0");
		PagePositionLocation mapped = (PagePositionLocation) parseSample().getSectionList().mapGoToLocation(location);
		assertEquals("1/1/0", mapped.getPath());
	}
}
