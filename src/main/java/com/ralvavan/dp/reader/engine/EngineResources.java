/*
 * Gathers the resource identifiers that the engine's elements and screens use into nested classes
 * by kind: layouts, drawables and strings. Each constant is an int taken from the entry of the
 * same name and kind. Code elsewhere can reach a resource through these classes. The classes hold
 * only these fixed static values and keep no other state.
 */
package com.ralvavan.dp.reader.engine;

/**
 * The resources of the reader's elements and screens, by kind.
 */
public class EngineResources {

	/**
	 * Layouts for the gallery's spinner (its button and each of its items) and for an item in a
	 * quiz element's popup.
	 */
	public static class LayoutIds {
		public static final int afdpreaderengine_gallery_spinner_button = R.layout.afdpreaderengine_gallery_spinner_button;
		public static final int afdpreaderengine_gallery_spinner_item = R.layout.afdpreaderengine_gallery_spinner_item;
		public static final int afdpreaderengine_quizzelement_popup_item = R.layout.afdpreaderengine_quizzelement_popup_item;
	}

	/**
	 * Pictures for the gallery spinner, for the map (info bubble, error, full-screen button,
	 * markers) and for the popup background.
	 */
	public static class DrawableIds {
		public static final int afdpreaderengine_gallery_spinner = R.drawable.afdpreaderengine_gallery_spinner;
		public static final int afdpreaderengine_info_window_bubble = R.drawable.afdpreaderengine_info_window_bubble;
		public static final int afdpreaderengine_map_error = R.drawable.afdpreaderengine_map_error;
		public static final int afdpreaderengine_map_fullscreen_btn = R.drawable.afdpreaderengine_map_fullscreen_btn;
		/**
		 * The three marker pictures differ only by colour: green, purple and red.
		 */
		public static final int afdpreaderengine_marker_green = R.drawable.afdpreaderengine_marker_green;
		public static final int afdpreaderengine_marker_purple = R.drawable.afdpreaderengine_marker_purple;
		public static final int afdpreaderengine_marker_red = R.drawable.afdpreaderengine_marker_red;
		public static final int afdpreaderengine_popup_background = R.drawable.afdpreaderengine_popup_background;
	}

	/**
	 * Texts for the map element's buttons and messages and for the quiz element. Each constant is
	 * an int identifier, not the text itself.
	 */
	public static class StringIds {
		public static final int afdpreaderengine_lemap_amazon_map_api_key = R.string.afdpreaderengine_lemap_amazon_map_api_key;
		public static final int afdpreaderengine_lemap_btn_geolocalisation_waiting = R.string.afdpreaderengine_lemap_btn_geolocalisation_waiting;
		public static final int afdpreaderengine_lemap_btn_geolocalitaion_ok = R.string.afdpreaderengine_lemap_btn_geolocalitaion_ok;
		/**
		 * Map buttons: going to the origin, and the four map types (hybrid, satellite, standard,
		 * terrain).
		 */
		public static final int afdpreaderengine_lemap_btn_go_to_origine = R.string.afdpreaderengine_lemap_btn_go_to_origine;
		public static final int afdpreaderengine_lemap_btn_maptype_hybrid = R.string.afdpreaderengine_lemap_btn_maptype_hybrid;
		public static final int afdpreaderengine_lemap_btn_maptype_satellite = R.string.afdpreaderengine_lemap_btn_maptype_satellite;
		public static final int afdpreaderengine_lemap_btn_maptype_standard = R.string.afdpreaderengine_lemap_btn_maptype_standard;
		public static final int afdpreaderengine_lemap_btn_maptype_terrain = R.string.afdpreaderengine_lemap_btn_maptype_terrain;
		public static final int afdpreaderengine_lemap_map_error_text_view = R.string.afdpreaderengine_lemap_map_error_text_view;
		public static final int afdpreaderengine_lemap_text_view_full_screen = R.string.afdpreaderengine_lemap_text_view_full_screen;
		/**
		 * The three lrs entries (endpoint, password, username) hold only identifiers of string
		 * resources. The values they point to are not in this class.
		 */
		public static final int afdpreaderengine_lequiz_lrs_endpoint = R.string.afdpreaderengine_lequiz_lrs_endpoint;
		public static final int afdpreaderengine_lequiz_lrs_password = R.string.afdpreaderengine_lequiz_lrs_password;
		public static final int afdpreaderengine_lequiz_lrs_username = R.string.afdpreaderengine_lequiz_lrs_username;
		public static final int afdpreaderengine_lequiz_missing_informations = R.string.afdpreaderengine_lequiz_missing_informations;
		public static final int afdpreaderengine_lequiz_missing_informations_title = R.string.afdpreaderengine_lequiz_missing_informations_title;
		public static final int afdpreaderengine_lequiz_student_email = R.string.afdpreaderengine_lequiz_student_email;
		public static final int afdpreaderengine_lequiz_student_name = R.string.afdpreaderengine_lequiz_student_name;
		/**
		 * Texts of a quiz's check result: correct answers, incorrect answers and the percent
		 * result.
		 */
		public static final int afdpreaderengine_lequizz_check_correctanswers = R.string.afdpreaderengine_lequizz_check_correctanswers;
		public static final int afdpreaderengine_lequizz_check_incorrectanswers = R.string.afdpreaderengine_lequizz_check_incorrectanswers;
		public static final int afdpreaderengine_lequizz_check_percentresult = R.string.afdpreaderengine_lequizz_check_percentresult;
	}
}
