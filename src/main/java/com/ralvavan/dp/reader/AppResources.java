/*
 * Gives the reader's code the ids of its resources by kind, each copied from the generated R class
 * imported above, so that code refers to AppResources.layout.x rather than to that R directly. The
 * nested classes hold only static int constants and no methods. Their lowercase names follow those
 * of R, and each kind keeps its entries in name order. A constant whose resource is renamed or
 * removed from R stops this class from compiling, so any resource change must be matched here. The
 * values are resource ids, not the resources themselves: they are resolved through a Context or
 * its Resources when used.
 */
package com.ralvavan.dp.reader;

import com.codesrousseau.codesrousseau.R;

/**
 * The resources of the reader's screens, by kind.
 */
public class AppResources {

	/**
	 * Layout ids, to inflate with a LayoutInflater or to pass to setContentView; each field keeps
	 * the name of its R.layout entry unchanged.
	 */
	public static class layout {
		public static final int afdpreader_activity_notes = R.layout.afdpreader_activity_notes;
		public static final int afdpreader_annotations_item_view = R.layout.afdpreader_annotations_item_view;
		public static final int afdpreader_bookmarks_item_view = R.layout.afdpreader_bookmarks_item_view;
		public static final int afdpreader_fragment_annotation_details = R.layout.afdpreader_fragment_annotation_details;
		public static final int afdpreader_layout_bookmarks_dialog = R.layout.afdpreader_layout_bookmarks_dialog;
		public static final int afdpreader_layout_list_annotations_bookmarks = R.layout.afdpreader_layout_list_annotations_bookmarks;
		public static final int afdpreader_layout_notes_item = R.layout.afdpreader_layout_notes_item;
		/**
		 * Like every entry here, this value is read when its nested class is initialized, so at
		 * run time it always equals the R field it names.
		 */
		public static final int direction2dpager_with_scrollbars = R.layout.direction2dpager_with_scrollbars;
		public static final int documentthumbnailsbrowser_with_fadingedge = R.layout.documentthumbnailsbrowser_with_fadingedge;
		public static final int fragment_annotation = R.layout.fragment_annotation;
	}

	/**
	 * Ids from R.id: the values that findViewById looks up and that View.getId() or
	 * MenuItem.getItemId() return, so handlers can compare them against these constants.
	 */
	public static class id {
		public static final int action_cancel = R.id.action_cancel;
		public static final int action_create = R.id.action_create;
		public static final int action_delete = R.id.action_delete;
		public static final int afdpreaderengine_annotations_item_view_delete = R.id.afdpreaderengine_annotations_item_view_delete;
		public static final int afdpreaderengine_annotations_item_view_note = R.id.afdpreaderengine_annotations_item_view_note;
		/**
		 * Resource names are case-sensitive, so this field and its R.id entry must keep the
		 * capital L exactly as it stands.
		 */
		public static final int afdpreaderengine_annotations_item_view_note_Layout = R.id.afdpreaderengine_annotations_item_view_note_Layout;
		public static final int afdpreaderengine_annotations_item_view_page_text = R.id.afdpreaderengine_annotations_item_view_page_text;
		public static final int afdpreaderengine_annotations_item_view_preview = R.id.afdpreaderengine_annotations_item_view_preview;
		public static final int afdpreaderengine_annotations_item_view_preview_left = R.id.afdpreaderengine_annotations_item_view_preview_left;
		public static final int afdpreaderengine_annotations_item_view_text = R.id.afdpreaderengine_annotations_item_view_text;
		public static final int annotations_fragment_container = R.id.annotations_fragment_container;
		public static final int bookmarksTab = R.id.bookmarksTab;
		public static final int button_bookmark = R.id.button_bookmark;
		public static final int button_create_note = R.id.button_create_note;
		public static final int button_display_quick_action_button = R.id.button_display_quick_action_button;
		public static final int button_show_notes = R.id.button_show_notes;
		public static final int button_show_notes_container = R.id.button_show_notes_container;
		public static final int empty_annotations_layout = R.id.empty_annotations_layout;
		public static final int empty_bookmarks_layout = R.id.empty_bookmarks_layout;
		public static final int imageViewNote = R.id.imageViewNote;
		public static final int list_bookmarks = R.id.list_bookmarks;
		public static final int list_notes_annotations = R.id.list_notes_annotations;
		public static final int note_text = R.id.note_text;
		public static final int note_title = R.id.note_title;
		public static final int notesTab = R.id.notesTab;
		public static final int notes_counter = R.id.notes_counter;
		public static final int search = R.id.search;
		public static final int sliding_tabs = R.id.sliding_tabs;
		public static final int swipe_container_annotations = R.id.swipe_container_annotations;
		public static final int swipe_container_bookmark = R.id.swipe_container_bookmark;
		public static final int viewpager = R.id.viewpager;
	}

	/**
	 * String ids, resolved with Context.getString or Resources.getString. The constant is only the
	 * id; the text is looked up for the device's current locale when it is read.
	 */
	public static class string {
		public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
		public static final int afdpreader_bookmark_this_page = R.string.afdpreader_bookmark_this_page;
		public static final int afdpreader_glasspane_help_click = R.string.afdpreader_glasspane_help_click;
		public static final int afdpreader_glasspane_help_dclick = R.string.afdpreader_glasspane_help_dclick;
		public static final int afdpreader_glasspane_help_drag = R.string.afdpreader_glasspane_help_drag;
		public static final int afdpreader_glasspane_help_pinch = R.string.afdpreader_glasspane_help_pinch;
		public static final int afdpreader_glasspane_help_scrollv = R.string.afdpreader_glasspane_help_scrollv;
		public static final int afdpreader_glasspane_page_position = R.string.afdpreader_glasspane_page_position;
		public static final int afdpreader_glasspane_settings_mode = R.string.afdpreader_glasspane_settings_mode;
		public static final int afdpreader_glasspane_settings_mode_fill = R.string.afdpreader_glasspane_settings_mode_fill;
		public static final int afdpreader_glasspane_settings_mode_fit = R.string.afdpreader_glasspane_settings_mode_fit;
		public static final int afdpreader_glasspane_settings_mode_fit_spread = R.string.afdpreader_glasspane_settings_mode_fit_spread;
		public static final int afdpreader_glasspane_settings_zoom = R.string.afdpreader_glasspane_settings_zoom;
		public static final int afdpreader_list_of_notes = R.string.afdpreader_list_of_notes;
		public static final int afdpreader_reader = R.string.afdpreader_reader;
		public static final int afdpreader_unbookmark_this_page = R.string.afdpreader_unbookmark_this_page;
		public static final int afdpreadermodel_menubar_label_page = R.string.afdpreadermodel_menubar_label_page;
		public static final int annotations = R.string.annotations;
		public static final int bookmarks = R.string.bookmarks;
		public static final int note_added = R.string.note_added;
		public static final int note_deleted = R.string.note_deleted;
	}

	/**
	 * Drawable ids, resolved with getDrawable on a Context or Resources. The Drawables class below
	 * also reads from R.drawable, so both classes share one set of resource names.
	 */
	public static class drawable {
		public static final int af_gesture_click = R.drawable.af_gesture_click;
		public static final int af_gesture_dclick = R.drawable.af_gesture_dclick;
		public static final int af_gesture_drag = R.drawable.af_gesture_drag;
		public static final int af_gesture_pinch = R.drawable.af_gesture_pinch;
		public static final int af_gesture_scrollv = R.drawable.af_gesture_scrollv;
		public static final int afau_popup_arrow_down = R.drawable.afau_popup_arrow_down;
		public static final int afau_popup_arrow_right = R.drawable.afau_popup_arrow_right;
		public static final int afdpreader_current_page = R.drawable.afdpreader_current_page;
		public static final int afdpreader_default_cover = R.drawable.afdpreader_default_cover;
		public static final int afdpreader_reflow_button = R.drawable.afdpreader_reflow_button;
		public static final int popup_arrow_bottom = R.drawable.popup_arrow_bottom;
		public static final int popup_arrow_left = R.drawable.popup_arrow_left;
		public static final int popup_arrow_right = R.drawable.popup_arrow_right;
		public static final int popup_arrow_top = R.drawable.popup_arrow_top;
		public static final int popup_edges = R.drawable.popup_edges;
	}

	/** The icons of the toolbar. */
	public static class Drawables {
		/**
		 * Each icon constant copies the R.drawable entry of the same name, so changing an icon's
		 * image means changing the resource, not the name callers use.
		 */
		public static final int ic_bookmark_border_white_24dp = R.drawable.ic_bookmark_border_white_24dp;
		public static final int ic_bookmark_white_24dp = R.drawable.ic_bookmark_white_24dp;
		public static final int ic_bug_report_white_24dp = R.drawable.ic_bug_report_white_24dp;
	}

	/**
	 * The first two are R.anim entries, loaded with AnimationUtils.loadAnimation. The four
	 * fragment_slide entries come from R.animator and are loaded with
	 * AnimatorInflater.loadAnimator, even though they sit in this same class.
	 */
	public static class anim {
		public static final int afdpof_text_enter = R.anim.afdpof_text_enter;
		public static final int afdpof_text_exit = R.anim.afdpof_text_exit;
		public static final int fragment_slide_left_enter = R.animator.fragment_slide_left_enter;
		public static final int fragment_slide_left_exit = R.animator.fragment_slide_left_exit;
		public static final int fragment_slide_right_enter = R.animator.fragment_slide_right_enter;
		public static final int fragment_slide_right_exit = R.animator.fragment_slide_right_exit;
	}

	/**
	 * Menu resource ids, to pass to a MenuInflater's inflate with the Menu to fill.
	 */
	public static class menu {
		public static final int context_menu_annotations_multiselection = R.menu.context_menu_annotations_multiselection;
		public static final int menu_annotation_details = R.menu.menu_annotation_details;
		public static final int menu_annotations = R.menu.menu_annotations;
	}
}
