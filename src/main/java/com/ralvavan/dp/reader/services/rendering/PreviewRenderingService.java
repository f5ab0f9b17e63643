package com.ralvavan.dp.reader.services.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws, in the background, the missing previews of the PDF pages of a document into their
 * preview files, the pages asked for first.
 */
public class PreviewRenderingService {

	private static PreviewRenderingService instance;

	private final List<LEBackgroundPDFDescription> queue = new ArrayList<LEBackgroundPDFDescription>();

	public static synchronized PreviewRenderingService getInstance() {
		if (instance == null) {
			instance = new PreviewRenderingService();
		}
		return instance;
	}

	public static synchronized void release() {
		if (instance != null) {
			synchronized (instance.queue) {
				instance.queue.clear();
			}
			instance = null;
		}
	}

	/** Queues the PDF pages of the document whose preview file is missing. */
	public void generatePreviews(Context context, AVEDocument document) {
		LayoutDescription layout = document.getBestLayout(context);
		synchronized (queue) {
			for (Article article : document.getArticles()) {
				for (Page page : article.getLayout(layout).getPages()) {
					for (LEBackgroundPDFDescription description : pdfPages(page)) {
						if (description.getPDFPreviewPath() != null && !new File(description.getPDFPreviewPath()).exists()) {
							queue.add(description);
						}
					}
				}
			}
		}
		renderNext();
	}

	/** Moves the previews of a page (or of the pages of a spread) to the front. */
	public void prioritize(Page page) {
		synchronized (queue) {
			List<LEBackgroundPDFDescription> descriptions = pdfPages(page);
			descriptions.retainAll(queue);
			queue.removeAll(descriptions);
			queue.addAll(0, descriptions);
		}
	}

	private static List<LEBackgroundPDFDescription> pdfPages(Page page) {
		List<Page> pages = new ArrayList<Page>();
		pages.add(page);
		if (page instanceof Spread) {
			pages.addAll(((Spread) page).getPages());
		}
		List<LEBackgroundPDFDescription> descriptions = new ArrayList<LEBackgroundPDFDescription>();
		for (Page component : pages) {
			for (LayoutElementDescription description : component.getLayoutElements()) {
				if (description instanceof LEBackgroundPDFDescription) {
					descriptions.add((LEBackgroundPDFDescription) description);
				}
			}
		}
		return descriptions;
	}

	private void renderNext() {
		PdfContainerNewLib.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				LEBackgroundPDFDescription description;
				synchronized (queue) {
					if (queue.isEmpty() || instance != PreviewRenderingService.this) {
						return;
					}
					description = queue.remove(0);
				}
				render(description);
				renderNext();
			}
		});
	}

	private static void render(LEBackgroundPDFDescription description) {
		int width = Math.max(1, description.getPreviewWidth());
		int height = Math.max(1, description.getPreviewHeight());
		PdfContainerNewLib.getInstance().open(description.getFileSource().getAbsoluteFilePath());
		Bitmap bitmap = PdfContainerNewLib.getInstance().getPageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888),
				description.getPageIndex(), 0, 0, width, height);
		if (bitmap != null) {
			try (OutputStream out = new FileOutputStream(description.getPDFPreviewPath())) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				Log.w("PreviewRendering", "Cannot write " + description.getPDFPreviewPath(), e);
			}
		}
	}
}
