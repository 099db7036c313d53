/*
 * Holds a table of named int constants in the nested Id class, one per name, with no methods or
 * state beyond them. The 264 values run without gaps or repeats from 2131361792 (ALT) to
 * 2131362055 (wrap_content), rising by one in the order the names are listed. The names are listed
 * in character code order, so upper-case names come first. Every field is static, final and set
 * from a constant, so Java copies its value into each class that reads it, and a changed value
 * reaches those classes only when they are recompiled.
 */
package com.solvanor.autotiles;

/**
 * Declared final and given no constructor of its own, so it gets the implicit public no-argument
 * constructor; an instance holds nothing, and the constants are read through the Id class.
 */
public final class ResourceIds {
    /**
     * Static nested class, so Id needs no ResourceIds instance and a value is read as
     * ResourceIds.Id.name; the position of a name in the list fixes its value as 2131361792 plus
     * that position, counting ALT as position 0.
     */
    public static final class Id {
        /**
         * Upper-case names sort before every lower-case one in character code order, so these six
         * take the first six values, 2131361792 to 2131361797.
         */
        public static final int ALT=2131361792;
        public static final int CTRL=2131361793;
        public static final int FUNCTION=2131361794;
        public static final int META=2131361795;
        public static final int SHIFT=2131361796;
        public static final int SYM=2131361797;
        /**
         * From here the names are lower-case and continue the same one-step run; about_name sits
         * at position 6, directly after SYM.
         */
        public static final int about_name=2131361798;
        public static final int about_version=2131361799;
        public static final int about_webview=2131361800;
        /**
         * action0 precedes action_bar because the digit 0 has a lower character code than the
         * underscore.
         */
        public static final int action0=2131361801;
        public static final int action_bar=2131361802;
        public static final int action_bar_activity_content=2131361803;
        public static final int action_bar_container=2131361804;
        public static final int action_bar_root=2131361805;
        public static final int action_bar_spinner=2131361806;
        public static final int action_bar_subtitle=2131361807;
        public static final int action_bar_title=2131361808;
        public static final int action_config=2131361809;
        public static final int action_container=2131361810;
        public static final int action_context_bar=2131361811;
        public static final int action_counter=2131361812;
        public static final int action_description=2131361813;
        public static final int action_divider=2131361814;
        public static final int action_icon=2131361815;
        public static final int action_image=2131361816;
        public static final int action_list_empty=2131361817;
        public static final int action_list_recycler=2131361818;
        public static final int action_menu_divider=2131361819;
        public static final int action_menu_presenter=2131361820;
        public static final int action_mode_bar=2131361821;
        public static final int action_mode_bar_stub=2131361822;
        public static final int action_mode_close_button=2131361823;
        public static final int action_save=2131361824;
        public static final int action_text=2131361825;
        public static final int action_title=2131361826;
        /**
         * actions comes after every action_ name because at the seventh character the s has a
         * higher code than the underscore, which puts the plural at position 35.
         */
        public static final int actions=2131361827;
        public static final int actions_group=2131361828;
        public static final int actions_recycler=2131361829;
        public static final int activities_recycler=2131361830;
        public static final int activity_chooser_view_content=2131361831;
        public static final int add=2131361832;
        /**
         * alertTitle sorts before all because its third letter e comes before l; names are ordered
         * by raw character codes, not by letters folded to one case.
         */
        public static final int alertTitle=2131361833;
        public static final int all=2131361834;
        public static final int always=2131361835;
        public static final int app_item_icon=2131361836;
        public static final int app_item_name=2131361837;
        public static final int app_recycler=2131361838;
        public static final int appbar=2131361839;
        public static final int async=2131361840;
        public static final int auto=2131361841;
        public static final int auto_collapse_checkbox=2131361842;
        public static final int back=2131361843;
        public static final int background=2131361844;
        public static final int beginning=2131361845;
        public static final int blocking=2131361846;
        public static final int bottom=2131361847;
        /**
         * bottomContainer precedes bottom_ads because upper-case C has a lower code than the
         * underscore, which places camel-case names ahead of underscore names that share the same
         * stem.
         */
        public static final int bottomContainer=2131361848;
        public static final int bottom_ads=2131361849;
        public static final int bottom_separator=2131361850;
        public static final int brightness_percent=2131361851;
        public static final int buttonPanel=2131361852;
        public static final int cancel_action=2131361853;
        public static final int center=2131361854;
        public static final int center_horizontal=2131361855;
        public static final int center_vertical=2131361856;
        public static final int checkbox=2131361857;
        public static final int chronometer=2131361858;
        public static final int clip_horizontal=2131361859;
        public static final int clip_vertical=2131361860;
        /**
         * collapseActionView sorts before collapsing_backdrop because the two names first differ
         * at the eighth letter, e against i.
         */
        public static final int collapseActionView=2131361861;
        public static final int collapsing_backdrop=2131361862;
        public static final int collapsing_layout=2131361863;
        public static final int collapsing_toolbar=2131361864;
        public static final int container=2131361865;
        public static final int contentPanel=2131361866;
        public static final int continuous=2131361867;
        public static final int continuous_texts_ends=2131361868;
        public static final int coordinator=2131361869;
        public static final int current_contact=2131361870;
        public static final int current_sound=2131361871;
        public static final int custom=2131361872;
        public static final int customPanel=2131361873;
        public static final int decor_content_parent=2131361874;
        public static final int default_activity_button=2131361875;
        public static final int description=2131361876;
        public static final int design_bottom_sheet=2131361877;
        public static final int design_menu_item_action_area=2131361878;
        public static final int design_menu_item_action_area_stub=2131361879;
        public static final int design_menu_item_text=2131361880;
        public static final int design_navigation_view=2131361881;
        public static final int disableHome=2131361882;
        public static final int discrete_ticks=2131361883;
        public static final int discrete_ticks_texts=2131361884;
        public static final int discrete_ticks_texts_ends=2131361885;
        /**
         * Worked check of the position rule: done is at position 94, and 2131361792 + 94 gives
         * 2131361886.
         */
        public static final int done=2131361886;
        public static final int edit_query=2131361887;
        public static final int editor_tabs=2131361888;
        public static final int end=2131361889;
        public static final int end_padder=2131361890;
        public static final int enterAlways=2131361891;
        public static final int enterAlwaysCollapsed=2131361892;
        public static final int exitUntilCollapsed=2131361893;
        public static final int expand_activities_button=2131361894;
        public static final int expanded_menu=2131361895;
        public static final int fab=2131361896;
        public static final int fill=2131361897;
        public static final int fill_horizontal=2131361898;
        public static final int fill_vertical=2131361899;
        public static final int fixed=2131361900;
        public static final int forever=2131361901;
        public static final int ghost_view=2131361902;
        public static final int go_full_text=2131361903;
        public static final int home=2131361904;
        public static final int homeAsUp=2131361905;
        public static final int icon=2131361906;
        public static final int icon_active=2131361907;
        public static final int icon_group=2131361908;
        public static final int icon_inactive=2131361909;
        public static final int icons_family=2131361910;
        public static final int icons_recycler=2131361911;
        public static final int ifRoom=2131361912;
        public static final int image=2131361913;
        public static final int indicator_arrow=2131361914;
        public static final int indicator_container=2131361915;
        public static final int info=2131361916;
        public static final int isb_progress=2131361917;
        public static final int italic=2131361918;
        public static final int item_icon_image=2131361919;
        public static final int item_rootadb=2131361920;
        public static final int item_text=2131361921;
        public static final int item_touch_helper_previous_elevation=2131361922;
        public static final int label_active=2131361923;
        public static final int label_inactive=2131361924;
        public static final int largeLabel=2131361925;
        public static final int left=2131361926;
        /**
         * line3 directly follows line1, one value apart, because no name falls between them in the
         * listing; the digits inside a name play no part in its value.
         */
        public static final int line1=2131361927;
        public static final int line3=2131361928;
        /**
         * listMode precedes list_item since upper-case M sorts below the underscore, the same rule
         * that orders bottomContainer.
         */
        public static final int listMode=2131361929;
        public static final int list_item=2131361930;
        public static final int main=2131361931;
        public static final int masked=2131361932;
        public static final int media_actions=2131361933;
        public static final int menu_about=2131361934;
        public static final int menu_adb=2131361935;
        public static final int menu_rebuild=2131361936;
        public static final int message=2131361937;
        public static final int message_contents=2131361938;
        public static final int middle=2131361939;
        public static final int mini=2131361940;
        public static final int multiply=2131361941;
        public static final int navigation_header_container=2131361942;
        public static final int never=2131361943;
        public static final int next=2131361944;
        public static final int none=2131361945;
        public static final int normal=2131361946;
        public static final int notification_background=2131361947;
        public static final int notification_main_column=2131361948;
        public static final int notification_main_column_container=2131361949;
        /**
         * The three number_picker_ names take consecutive values in the order hours, minutes,
         * seconds, which is also their alphabetical order.
         */
        public static final int number_picker_hours=2131361950;
        public static final int number_picker_minutes=2131361951;
        public static final int number_picker_seconds=2131361952;
        public static final int oval=2131361953;
        public static final int parallax=2131361954;
        public static final int parentPanel=2131361955;
        public static final int parent_matrix=2131361956;
        public static final int pin=2131361957;
        public static final int progress_circular=2131361958;
        public static final int progress_horizontal=2131361959;
        public static final int radio=2131361960;
        public static final int rec=2131361961;
        public static final int rename_input=2131361962;
        public static final int right=2131361963;
        public static final int right_icon=2131361964;
        public static final int right_side=2131361965;
        public static final int rounded_corners=2131361966;
        public static final int save_image_matrix=2131361967;
        public static final int save_non_transition_alpha=2131361968;
        public static final int save_scale_type=2131361969;
        public static final int screen=2131361970;
        public static final int scroll=2131361971;
        public static final int scrollIndicatorDown=2131361972;
        public static final int scrollIndicatorUp=2131361973;
        public static final int scrollView=2131361974;
        public static final int scrollable=2131361975;
        /**
         * The ten search_ names fill positions 184 through 193 in one unbroken run, from
         * search_badge to search_voice_btn.
         */
        public static final int search_badge=2131361976;
        public static final int search_bar=2131361977;
        public static final int search_button=2131361978;
        public static final int search_close_btn=2131361979;
        public static final int search_edit_frame=2131361980;
        public static final int search_go_btn=2131361981;
        public static final int search_mag_icon=2131361982;
        public static final int search_plate=2131361983;
        public static final int search_src_text=2131361984;
        public static final int search_voice_btn=2131361985;
        public static final int select_dialog_listview=2131361986;
        public static final int shortcut=2131361987;
        public static final int showCustom=2131361988;
        public static final int showHome=2131361989;
        public static final int showTitle=2131361990;
        public static final int skip=2131361991;
        public static final int slide_description=2131361992;
        public static final int slide_image=2131361993;
        public static final int slide_title=2131361994;
        public static final int smallLabel=2131361995;
        public static final int snackbar_action=2131361996;
        public static final int snackbar_text=2131361997;
        public static final int snap=2131361998;
        public static final int spacer=2131361999;
        public static final int split_action_bar=2131362000;
        public static final int square_corners=2131362001;
        public static final int src_atop=2131362002;
        public static final int src_in=2131362003;
        public static final int src_over=2131362004;
        public static final int start=2131362005;
        public static final int state_icon=2131362006;
        public static final int state_label=2131362007;
        public static final int status_bar_latest_event_content=2131362008;
        public static final int submenuarrow=2131362009;
        public static final int submit_area=2131362010;
        public static final int tabMode=2131362011;
        public static final int tag_transition_group=2131362012;
        /**
         * This run shows the whole ordering rule: text first as the shortest, then text2,
         * textSpacerNoButtons, textSpacerNoTitle, text_input_password_toggle and
         * textinput_counter, since digits, upper-case letters, the underscore and lower-case
         * letters rise in character code in that order.
         */
        public static final int text=2131362013;
        public static final int text2=2131362014;
        public static final int textSpacerNoButtons=2131362015;
        public static final int textSpacerNoTitle=2131362016;
        public static final int text_input_password_toggle=2131362017;
        public static final int textinput_counter=2131362018;
        public static final int textinput_error=2131362019;
        /**
         * The tile_ names fill positions 228 through 235, and tiles_recycler follows at 236
         * because s sorts above the underscore, as it does for actions.
         */
        public static final int tile_active=2131362020;
        public static final int tile_button_edit=2131362021;
        public static final int tile_button_remove=2131362022;
        public static final int tile_inactive=2131362023;
        public static final int tile_name=2131362024;
        public static final int tile_stat_active_actions=2131362025;
        public static final int tile_stat_inactive_actions=2131362026;
        public static final int tile_stat_toggles=2131362027;
        public static final int tiles_recycler=2131362028;
        public static final int time=2131362029;
        public static final int timeout=2131362030;
        public static final int title=2131362031;
        public static final int titleDividerNoCustom=2131362032;
        public static final int title_template=2131362033;
        public static final int top=2131362034;
        public static final int topPanel=2131362035;
        public static final int touch_outside=2131362036;
        public static final int transition_current_scene=2131362037;
        public static final int transition_layout_save=2131362038;
        public static final int transition_position=2131362039;
        public static final int transition_scene_layoutid_cache=2131362040;
        public static final int transition_transform=2131362041;
        public static final int uniform=2131362042;
        public static final int up=2131362043;
        public static final int useLogo=2131362044;
        /**
         * The vibration_radio_ names sort by their last word, crazy, long, progressive and short;
         * vibration_radiogroup follows them because the underscore sorts below lower-case g.
         */
        public static final int vibration_radio_crazy=2131362045;
        public static final int vibration_radio_long=2131362046;
        public static final int vibration_radio_progressive=2131362047;
        public static final int vibration_radio_short=2131362048;
        public static final int vibration_radiogroup=2131362049;
        public static final int view_offset_helper=2131362050;
        public static final int view_pager=2131362051;
        public static final int visible=2131362052;
        public static final int volume_percent=2131362053;
        public static final int withText=2131362054;
        /**
         * Last entry, at position 263, so Id holds 264 constants; a lookup from a value back to
         * its name can rely on each value appearing once.
         */
        public static final int wrap_content=2131362055;

        /**
         * Explicit public constructor; an Id object carries no instance fields, so creating one
         * gives nothing beyond the static constants.
         */
        public Id() {
        }
    }
}
