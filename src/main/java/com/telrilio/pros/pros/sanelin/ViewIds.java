/*
 * Holds named int identifier constants, one per name, in a final class with no methods and no
 * instance state. Most are compile-time constants given their values in the declaration. The rest
 * are blank finals that the static initializer at the end assigns once, when the class is
 * initialized. Taken together, the values form one unbroken run that climbs by one in declaration
 * order from ALT to wrap_content, so no two names share a number. Only the declaration-initialized
 * fields can serve as switch case labels.
 */
package com.telrilio.pros.pros.sanelin;

/**
 * Declared final, so it cannot be extended. With no constructor written, Java supplies a public
 * no-argument one, but an instance would carry nothing, since every member is static. Reading a
 * compile-time constant field does not initialize the class. Reading any statically assigned field
 * does, and that runs the whole static block before the read returns.
 */
public final class ViewIds {
    /**
     * ALT starts the run at 2131296256. A field with an initializer like this one is a constant
     * expression, so javac copies 2131296256 into every class that reads ViewIds.ALT. Changing the
     * number here has no effect on those classes until they are recompiled too.
     */
    public static final int ALT = 2131296256;
    public static final int CTRL = 2131296257;
    public static final int FUNCTION = 2131296258;
    public static final int META = 2131296259;
    public static final int SHIFT = 2131296260;
    public static final int SYM = 2131296261;
    /**
     * action0 is 2131296262, six above ALT, because six names (ALT through SYM) come before it.
     * The fields keep this pattern: each value is 2131296256 plus the field's position counted
     * from zero.
     */
    public static final int action0 = 2131296262;
    public static final int actionAdd = 2131296263;
    public static final int actionButCancel = 2131296264;
    public static final int actionButComment = 2131296265;
    public static final int actionButObs = 2131296266;
    public static final int actionButTitle = 2131296267;
    public static final int actionChangeType = 2131296268;
    public static final int actionCopy = 2131296269;
    public static final int actionEdit = 2131296270;
    public static final int actionInfo = 2131296271;
    public static final int actionMove = 2131296272;
    public static final int actionRemove = 2131296273;
    public static final int actionShare = 2131296274;
    public static final int actionTitle = 2131296275;
    /**
     * Names are sorted by character code, with underscore names and camelCase names in one
     * sequence. Uppercase letters sort before the underscore, and the underscore sorts before
     * lowercase. So action_bar (2131296276) follows actionTitle (2131296275), and action_text
     * precedes actions.
     */
    public static final int action_bar = 2131296276;
    public static final int action_bar_activity_content = 2131296277;
    public static final int action_bar_container = 2131296278;
    public static final int action_bar_root = 2131296279;
    public static final int action_bar_spinner = 2131296280;
    public static final int action_bar_subtitle = 2131296281;
    public static final int action_bar_title = 2131296282;
    public static final int action_container = 2131296283;
    public static final int action_context_bar = 2131296284;
    public static final int action_divider = 2131296285;
    public static final int action_image = 2131296286;
    public static final int action_menu_divider = 2131296287;
    public static final int action_menu_presenter = 2131296288;
    public static final int action_mode_bar = 2131296289;
    public static final int action_mode_bar_stub = 2131296290;
    public static final int action_mode_close_button = 2131296291;
    public static final int action_text = 2131296292;
    public static final int actions = 2131296293;
    public static final int activity_chooser_view_content = 2131296294;
    /**
     * Short names such as add, all and always are ordinary int fields like the rest. Nothing in
     * this class ties a name to anything beyond its number, so two fields differ only by value.
     */
    public static final int add = 2131296295;
    public static final int alertTitle = 2131296296;
    public static final int all = 2131296297;
    public static final int always = 2131296298;
    public static final int async = 2131296299;
    public static final int auto = 2131296300;
    public static final int barrier = 2131296301;
    public static final int beginning = 2131296302;
    public static final int blocking = 2131296303;
    public static final int bottom = 2131296304;
    public static final int bottom_ones = 2131296305;
    public static final int but_icon = 2131296306;
    public static final int buttonPanel = 2131296307;
    public static final int cancel_action = 2131296308;
    public static final int center = 2131296309;
    public static final int center_horizontal = 2131296310;
    public static final int center_vertical = 2131296311;
    public static final int chains = 2131296312;
    /**
     * changeAccount has no initializer, which makes it a blank final. Java requires the static
     * block below to assign it exactly once, and it receives 2131296313, the slot between chains
     * and checkbox. Because it is not a constant expression, readers fetch it from this class at
     * run time instead of inlining it, and it cannot be a switch case label.
     */
    public static final int changeAccount;
    public static final int checkbox = 2131296314;
    public static final int chronometer = 2131296315;
    public static final int clip_horizontal = 2131296316;
    public static final int clip_vertical = 2131296317;
    /**
     * closeObsDetail is another blank final. Its 2131296318 comes from the static block and still
     * lands in sequence, between clip_vertical (2131296317) and collapseActionView (2131296319).
     */
    public static final int closeObsDetail;
    public static final int collapseActionView = 2131296319;
    public static final int confirm_account_button = 2131296320;
    public static final int confirm_account_message1 = 2131296321;
    public static final int confirm_account_message2 = 2131296322;
    public static final int confirm_account_title = 2131296323;
    public static final int container = 2131296324;
    public static final int content = 2131296325;
    public static final int contentPanel = 2131296326;
    public static final int coordinator = 2131296327;
    public static final int custom = 2131296328;
    public static final int customPanel = 2131296329;
    public static final int decor_content_parent = 2131296330;
    public static final int default_activity_button = 2131296331;
    public static final int design_bottom_sheet = 2131296332;
    public static final int design_menu_item_action_area = 2131296333;
    public static final int design_menu_item_action_area_stub = 2131296334;
    public static final int design_menu_item_text = 2131296335;
    public static final int design_navigation_view = 2131296336;
    /**
     * detail_container and deviceIdForUi take consecutive blank-final slots, 2131296337 and
     * 2131296338. The inline run then resumes with dimensions at 2131296339.
     */
    public static final int detail_container;
    public static final int deviceIdForUi;
    public static final int dimensions = 2131296339;
    public static final int direct = 2131296340;
    public static final int disableHome = 2131296341;
    public static final int editDetails = 2131296342;
    /**
     * edit_menu through edit_menu_text are seven blank finals in a row, assigned 2131296343 to
     * 2131296349 in the static block. edit_query's 2131296350 continues the run right after them.
     */
    public static final int edit_menu;
    public static final int edit_menu_camera;
    public static final int edit_menu_location;
    public static final int edit_menu_mic;
    public static final int edit_menu_more;
    public static final int edit_menu_rec_time;
    public static final int edit_menu_text;
    public static final int edit_query = 2131296350;
    /**
     * Both of these button fields are blank finals. If either assignment were dropped from the
     * static block, the class would not compile, since a static final field must be definitely
     * assigned by the end of class initialization.
     */
    public static final int email_check_code_button;
    public static final int email_register_button;
    public static final int end = 2131296353;
    public static final int end_padder = 2131296354;
    public static final int enterAlways = 2131296355;
    public static final int enterAlwaysCollapsed = 2131296356;
    /**
     * Four consecutive blank finals, 2131296357 to 2131296360, sit between enterAlwaysCollapsed at
     * 2131296356 and exitUntilCollapsed at 2131296361.
     */
    public static final int etRecSoundEffect;
    public static final int etRtRec;
    public static final int etUserEmail;
    public static final int etUserName;
    public static final int exitUntilCollapsed = 2131296361;
    public static final int expand_activities_button = 2131296362;
    public static final int expanded_menu = 2131296363;
    /**
     * expirationText and expirationView get 2131296364 and 2131296365 only in the static block. A
     * search for either number finds it there, not beside the declaration.
     */
    public static final int expirationText;
    public static final int expirationView;
    public static final int fill = 2131296366;
    public static final int fill_horizontal = 2131296367;
    public static final int fill_vertical = 2131296368;
    public static final int filled = 2131296369;
    public static final int fixed = 2131296370;
    /**
     * The force_change_password_ and forgot_password_ groups each take five consecutive inline
     * numbers: 2131296371 to 2131296375 and 2131296377 to 2131296381. forever sits at 2131296376
     * between them because of the sort order.
     */
    public static final int force_change_password_button = 2131296371;
    public static final int force_change_password_form = 2131296372;
    public static final int force_change_password_message = 2131296373;
    public static final int force_change_password_title = 2131296374;
    public static final int force_change_password_view = 2131296375;
    public static final int forever = 2131296376;
    public static final int forgot_password_button = 2131296377;
    public static final int forgot_password_form = 2131296378;
    public static final int forgot_password_message = 2131296379;
    public static final int forgot_password_title = 2131296380;
    public static final int forgot_password_view = 2131296381;
    public static final int ghost_view = 2131296382;
    public static final int gone = 2131296383;
    public static final int group_divider = 2131296384;
    public static final int groups = 2131296385;
    /**
     * guidelineH1 to guidelineV3 run from 2131296386 to 2131296390. H sorts before V, so the H
     * pair gets the lower numbers.
     */
    public static final int guidelineH1 = 2131296386;
    public static final int guidelineH2 = 2131296387;
    public static final int guidelineV1 = 2131296388;
    public static final int guidelineV2 = 2131296389;
    public static final int guidelineV3 = 2131296390;
    public static final int home = 2131296391;
    public static final int homeAsUp = 2131296392;
    public static final int horisontalIcons = 2131296393;
    public static final int icon = 2131296394;
    public static final int icon_expired = 2131296395;
    public static final int icon_group = 2131296396;
    public static final int icon_ref_link = 2131296397;
    public static final int icon_selected = 2131296398;
    public static final int icon_state = 2131296399;
    public static final int icon_urgent = 2131296400;
    public static final int ifRoom = 2131296401;
    public static final int image = 2131296402;
    /**
     * imageView is the only blank final in this stretch. Its 2131296403 is assigned in the static
     * block and falls between the inline values of image (2131296402) and info (2131296404).
     */
    public static final int imageView;
    public static final int info = 2131296404;
    public static final int innerImage = 2131296405;
    public static final int innerRecyclerView = 2131296406;
    public static final int invisible = 2131296407;
    public static final int italic = 2131296408;
    public static final int itemCount = 2131296409;
    public static final int itemIcon = 2131296410;
    public static final int itemNewIcon = 2131296411;
    public static final int itemPicture = 2131296412;
    public static final int itemTextBlock = 2131296413;
    public static final int item_touch_helper_previous_elevation = 2131296414;
    public static final int labelNewItems = 2131296415;
    /**
     * labelPrevReport (2131296416, static block) comes before labeled (2131296417) because
     * uppercase P sorts below lowercase e.
     */
    public static final int labelPrevReport;
    public static final int labeled = 2131296417;
    public static final int large = 2131296418;
    public static final int largeLabel = 2131296419;
    public static final int left = 2131296420;
    public static final int lin_view = 2131296421;
    public static final int line1 = 2131296422;
    public static final int line3 = 2131296423;
    /**
     * Seven linearLayout blank finals follow, numbered 2131296424 through 2131296430. listMode
     * then resumes the inline run at 2131296431.
     */
    public static final int linearLayoutImageButs;
    public static final int linearLayoutRbTagsR;
    public static final int linearLayoutRbTagsS;
    public static final int linearLayoutReportOptions;
    public static final int linearLayoutSeacrhOptions;
    public static final int linearLayoutTagsR;
    public static final int linearLayoutTagsS;
    public static final int listMode = 2131296431;
    public static final int list_item = 2131296432;
    public static final int locationPictureImage = 2131296433;
    public static final int locationPictureTitle = 2131296434;
    /**
     * From locationRecyclerView to markingText, seven blank finals in a row hold 2131296435 to
     * 2131296441, all assigned in the static block.
     */
    public static final int locationRecyclerView;
    public static final int location_pictures;
    public static final int login_progress;
    public static final int mainBottomActionButtons;
    public static final int mainProjectName;
    public static final int mainView;
    public static final int markingText;
    public static final int masked = 2131296442;
    /**
     * The camelCase master names from masterButHome to masterMenuSetup are fourteen blank finals,
     * 2131296443 to 2131296456. Each But name comes first, then its Image and Text variants, in
     * sort order.
     */
    public static final int masterButHome;
    public static final int masterButHomeImage;
    public static final int masterButHomeText;
    public static final int masterButProjects;
    public static final int masterButProjectsImage;
    public static final int masterButProjectsText;
    public static final int masterButReports;
    public static final int masterButReportsImage;
    public static final int masterButReportsText;
    public static final int masterHomePageLabel;
    public static final int masterLatestMainProjectTitle;
    public static final int masterLatestProjectTitle;
    public static final int masterMenuProgressBar;
    public static final int masterMenuSetup;
    /**
     * masterProject is inline again at 2131296457. The four inline master_ names after it sort
     * after every camelCase master name because of their underscore.
     */
    public static final int masterProject = 2131296457;
    public static final int master_new_items = 2131296458;
    public static final int master_new_obs = 2131296459;
    public static final int master_new_report = 2131296460;
    public static final int master_new_txt = 2131296461;
    /**
     * master_status_bar (2131296462) and the three media fields after it (2131296463 to
     * 2131296465) are blank finals. media_actions at 2131296466 returns to the inline form.
     */
    public static final int master_status_bar;
    public static final int mediaLayout;
    public static final int mediaPlay;
    public static final int mediaSpeecDecode;
    public static final int media_actions = 2131296466;
    /**
     * The menu_ group spans 2131296468 to 2131296479 and is entirely inline, so any of these
     * values can be a switch case label.
     */
    public static final int menuIcon = 2131296467;
    public static final int menu_drag_drop = 2131296468;
    public static final int menu_edit = 2131296469;
    public static final int menu_export = 2131296470;
    public static final int menu_filter = 2131296471;
    public static final int menu_import = 2131296472;
    public static final int menu_location = 2131296473;
    public static final int menu_make_list_from_ui = 2131296474;
    public static final int menu_project_picture = 2131296475;
    public static final int menu_report_update = 2131296476;
    public static final int menu_rotate = 2131296477;
    public static final int menu_settings = 2131296478;
    public static final int menu_undo_delete = 2131296479;
    public static final int message = 2131296480;
    /**
     * mfa_button through mfa_view occupy 2131296481 to 2131296485, ordered by their suffixes.
     */
    public static final int mfa_button = 2131296481;
    public static final int mfa_form = 2131296482;
    public static final int mfa_message = 2131296483;
    public static final int mfa_title = 2131296484;
    public static final int mfa_view = 2131296485;
    public static final int middle = 2131296486;
    public static final int mini = 2131296487;
    public static final int mtrl_child_content_container = 2131296488;
    public static final int mtrl_internal_children_alpha_tag = 2131296489;
    public static final int multiply = 2131296490;
    public static final int navigation_header_container = 2131296491;
    public static final int never = 2131296492;
    /**
     * newItemsRecyclerView takes 2131296493 from the static block, between never and none.
     */
    public static final int newItemsRecyclerView;
    public static final int none = 2131296494;
    public static final int normal = 2131296495;
    public static final int notifTxt = 2131296496;
    public static final int notification_background = 2131296497;
    public static final int notification_main_column = 2131296498;
    public static final int notification_main_column_container = 2131296499;
    public static final int num_icon = 2131296500;
    /**
     * Two blank-final quartets sit here: num_label11 to num_label22 at 2131296501 to 2131296504,
     * and num_text11 to num_text22 at 2131296506 to 2131296509. They are split by the inline
     * num_text at 2131296505, which sorts before its digit-suffixed siblings.
     */
    public static final int num_label11;
    public static final int num_label12;
    public static final int num_label21;
    public static final int num_label22;
    public static final int num_text = 2131296505;
    public static final int num_text11;
    public static final int num_text12;
    public static final int num_text21;
    public static final int num_text22;
    public static final int outline = 2131296510;
    public static final int packed = 2131296511;
    public static final int parallax = 2131296512;
    public static final int parent = 2131296513;
    public static final int parentPanel = 2131296514;
    public static final int parent_matrix = 2131296515;
    public static final int percent = 2131296516;
    public static final int pin = 2131296517;
    public static final int progress_circular = 2131296518;
    public static final int progress_horizontal = 2131296519;
    public static final int projectSaveSettings = 2131296520;
    public static final int radio = 2131296521;
    /**
     * rbSoundAndText through rgSoundRG are thirteen blank finals from 2131296522 to 2131296535.
     * The only break is the inline reportSaveSettings at 2131296532.
     */
    public static final int rbSoundAndText;
    public static final int rbSoundOnly;
    public static final int rbSoundText;
    public static final int rbTypeObs;
    public static final int rbTypeText;
    public static final int rbTypeTitle;
    public static final int recyclerView;
    public static final int register_code;
    public static final int register_continue;
    public static final int register_instructions;
    public static final int reportSaveSettings = 2131296532;
    public static final int rgItemType;
    public static final int rgSoundLabel;
    public static final int rgSoundRG;
    public static final int right = 2131296536;
    public static final int right_icon = 2131296537;
    public static final int right_side = 2131296538;
    /**
     * saveObs (2131296539) is a blank final wedged between right_side and the inline save_ names.
     */
    public static final int saveObs;
    public static final int save_image_matrix = 2131296540;
    public static final int save_non_transition_alpha = 2131296541;
    public static final int save_scale_type = 2131296542;
    public static final int screen = 2131296543;
    public static final int scroll = 2131296544;
    public static final int scrollIndicatorDown = 2131296545;
    public static final int scrollIndicatorUp = 2131296546;
    public static final int scrollView = 2131296547;
    public static final int scrollable = 2131296548;
    /**
     * searchButList, searchButListLabel and searchButText (2131296549 to 2131296551) and
     * searchTextLabel (2131296553) are blank finals. They surround the inline searchSaveSettings
     * at 2131296552.
     */
    public static final int searchButList;
    public static final int searchButListLabel;
    public static final int searchButText;
    public static final int searchSaveSettings = 2131296552;
    public static final int searchTextLabel;
    public static final int search_badge = 2131296554;
    public static final int search_bar = 2131296555;
    public static final int search_button = 2131296556;
    public static final int search_close_btn = 2131296557;
    public static final int search_edit_frame = 2131296558;
    public static final int search_go_btn = 2131296559;
    public static final int search_mag_icon = 2131296560;
    public static final int search_plate = 2131296561;
    public static final int search_src_text = 2131296562;
    public static final int search_voice_btn = 2131296563;
    public static final int select_dialog_listview = 2131296564;
    public static final int selected = 2131296565;
    public static final int separator = 2131296566;
    /**
     * setupMenuHelp, setupMenuSendLogs and setupWebUiLink take 2131296567 to 2131296569 from the
     * static block.
     */
    public static final int setupMenuHelp;
    public static final int setupMenuSendLogs;
    public static final int setupWebUiLink;
    public static final int shortcut = 2131296570;
    public static final int showCustom = 2131296571;
    public static final int showHome = 2131296572;
    public static final int showTitle = 2131296573;
    /**
     * The signup_ group runs inline from 2131296574 to 2131296580. signup_confirm_form and
     * signup_confirm_view precede signup_form, because names compare character by character.
     */
    public static final int signup_button = 2131296574;
    public static final int signup_confirm_form = 2131296575;
    public static final int signup_confirm_view = 2131296576;
    public static final int signup_form = 2131296577;
    public static final int signup_layout = 2131296578;
    public static final int signup_message = 2131296579;
    public static final int signup_view = 2131296580;
    public static final int small = 2131296581;
    public static final int smallLabel = 2131296582;
    public static final int snackbar_action = 2131296583;
    public static final int snackbar_text = 2131296584;
    public static final int snap = 2131296585;
    public static final int snapMargins = 2131296586;
    public static final int spacer = 2131296587;
    /**
     * speectToTextLabel is assigned 2131296588 in the static block. Any reference must use this
     * exact spelling.
     */
    public static final int speectToTextLabel;
    public static final int split_action_bar = 2131296589;
    public static final int spread = 2131296590;
    public static final int spread_inside = 2131296591;
    public static final int src_atop = 2131296592;
    public static final int src_in = 2131296593;
    public static final int src_over = 2131296594;
    public static final int standard = 2131296595;
    public static final int start = 2131296596;
    /**
     * status_bar (2131296597) is a blank final, but status_bar_latest_event_content right after it
     * is inline (2131296598). They are separate fields despite the shared prefix.
     */
    public static final int status_bar;
    public static final int status_bar_latest_event_content = 2131296598;
    /**
     * The status_icon_, status_label_ and status_txt_ groups number their members 1 to 4 in
     * matching order. For example, status_icon_1 is 2131296599 and status_icon_4 is 2131296602.
     */
    public static final int status_icon_1 = 2131296599;
    public static final int status_icon_2 = 2131296600;
    public static final int status_icon_3 = 2131296601;
    public static final int status_icon_4 = 2131296602;
    public static final int status_label_1 = 2131296603;
    public static final int status_label_2 = 2131296604;
    public static final int status_label_3 = 2131296605;
    public static final int status_label_4 = 2131296606;
    /**
     * status_num_of_search (2131296607) is the only blank final among the status_ fields after
     * status_bar.
     */
    public static final int status_num_of_search;
    public static final int status_percentage = 2131296608;
    public static final int status_txt_1 = 2131296609;
    public static final int status_txt_2 = 2131296610;
    public static final int status_txt_3 = 2131296611;
    public static final int status_txt_4 = 2131296612;
    public static final int stretch = 2131296613;
    public static final int submenuarrow = 2131296614;
    public static final int submit_area = 2131296615;
    /**
     * swVersionForUi holds 2131296616 from the static block. tabMode after it resumes the inline
     * run at 2131296617.
     */
    public static final int swVersionForUi;
    public static final int tabMode = 2131296617;
    /**
     * The tag_ names, from 2131296618 on, are all inline, so they are copied into reading classes
     * at compile time.
     */
    public static final int tagRecyclerView = 2131296618;
    public static final int tag_grid_cb = 2131296619;
    public static final int tag_grid_icon = 2131296620;
    public static final int tag_grid_image = 2131296621;
    public static final int tag_grid_label = 2131296622;
    public static final int tag_grid_rb = 2131296623;
    public static final int tag_grid_text = 2131296624;
    public static final int tag_grid_txt_label = 2131296625;
    public static final int tag_grid_txt_text = 2131296626;
    public static final int tag_grid_view = 2131296627;
    public static final int tag_label = 2131296628;
    public static final int tag_line_rel_view = 2131296629;
    public static final int tag_line_splitter = 2131296630;
    public static final int tag_prompt_title = 2131296631;
    public static final int tag_transition_group = 2131296632;
    public static final int tag_unhandled_key_event_manager = 2131296633;
    public static final int tag_unhandled_key_listeners = 2131296634;
    public static final int text = 2131296635;
    public static final int text2 = 2131296636;
    public static final int textSpacerNoButtons = 2131296637;
    public static final int textSpacerNoTitle = 2131296638;
    public static final int textStart = 2131296639;
    public static final int textViewLabelProjLogo = 2131296640;
    public static final int textViewLabelProjName = 2131296641;
    public static final int text_input_password_toggle = 2131296642;
    /**
     * text_num_comments gets 2131296643 from the static block, between the inline
     * text_input_password_toggle and textinput_counter.
     */
    public static final int text_num_comments;
    public static final int textinput_counter = 2131296644;
    public static final int textinput_error = 2131296645;
    public static final int textinput_helper_text = 2131296646;
    public static final int time = 2131296647;
    public static final int title = 2131296648;
    public static final int titleDividerNoCustom = 2131296649;
    public static final int title_template = 2131296650;
    /**
     * toolbar (2131296651) and topSearchView (2131296655) are the blank finals in this stretch.
     * top, topLine and topPanel between them stay inline.
     */
    public static final int toolbar;
    public static final int top = 2131296652;
    public static final int topLine = 2131296653;
    public static final int topPanel = 2131296654;
    public static final int topSearchView;
    public static final int touch_outside = 2131296656;
    public static final int transition_current_scene = 2131296657;
    public static final int transition_layout_save = 2131296658;
    public static final int transition_position = 2131296659;
    public static final int transition_scene_layoutid_cache = 2131296660;
    public static final int transition_transform = 2131296661;
    /**
     * tvEmail to tvReportName are four blank finals, 2131296662 to 2131296665. They sit just ahead
     * of the inline txt fields, which start at 2131296666.
     */
    public static final int tvEmail;
    public static final int tvListName;
    public static final int tvProjName;
    public static final int tvReportName;
    public static final int txtDate = 2131296666;
    public static final int txtDetails = 2131296667;
    public static final int txtEmail = 2131296668;
    public static final int txtPlusMinus = 2131296669;
    public static final int txtTitle = 2131296670;
    public static final int uniform = 2131296671;
    public static final int unlabeled = 2131296672;
    public static final int up = 2131296673;
    public static final int useLogo = 2131296674;
    public static final int user_pool_sign_in_view_id = 2131296675;
    public static final int verticalIcons = 2131296676;
    public static final int view_offset_helper = 2131296677;
    public static final int visible = 2131296678;
    /**
     * waitRefreshLarge, at 2131296679, is the last blank final. withText follows inline.
     */
    public static final int waitRefreshLarge;
    public static final int withText = 2131296680;
    public static final int wrap = 2131296681;
    /**
     * wrap_content closes the run at 2131296682. That is 426 above ALT, which matches 427 fields
     * in all.
     */
    public static final int wrap_content = 2131296682;

    static {
        // The static initializer runs once, when the class is first initialized, and assigns every
        // blank final. Each line must match exactly one uninitialized declaration above. A missing
        // line or a second assignment to the same field is a compile error. Reusing a number here
        // would make two names indistinguishable to any code that compares values.
        changeAccount = 2131296313;
        closeObsDetail = 2131296318;
        detail_container = 2131296337;
        deviceIdForUi = 2131296338;
        edit_menu = 2131296343;
        edit_menu_camera = 2131296344;
        edit_menu_location = 2131296345;
        edit_menu_mic = 2131296346;
        edit_menu_more = 2131296347;
        edit_menu_rec_time = 2131296348;
        edit_menu_text = 2131296349;
        email_check_code_button = 2131296351;
        email_register_button = 2131296352;
        // Assignments in this block follow the same alphabetical order as the declarations. So the
        // numbers here rise too, from 2131296313 at the top to 2131296679 at the end.
        etRecSoundEffect = 2131296357;
        etRtRec = 2131296358;
        etUserEmail = 2131296359;
        etUserName = 2131296360;
        expirationText = 2131296364;
        expirationView = 2131296365;
        imageView = 2131296403;
        labelPrevReport = 2131296416;
        linearLayoutImageButs = 2131296424;
        linearLayoutRbTagsR = 2131296425;
        linearLayoutRbTagsS = 2131296426;
        linearLayoutReportOptions = 2131296427;
        linearLayoutSeacrhOptions = 2131296428;
        linearLayoutTagsR = 2131296429;
        linearLayoutTagsS = 2131296430;
        locationRecyclerView = 2131296435;
        location_pictures = 2131296436;
        login_progress = 2131296437;
        mainBottomActionButtons = 2131296438;
        mainProjectName = 2131296439;
        mainView = 2131296440;
        markingText = 2131296441;
        // Fourteen master assignments follow in one unbroken run, 2131296443 to 2131296456,
        // mirroring their declarations.
        masterButHome = 2131296443;
        masterButHomeImage = 2131296444;
        masterButHomeText = 2131296445;
        masterButProjects = 2131296446;
        masterButProjectsImage = 2131296447;
        masterButProjectsText = 2131296448;
        masterButReports = 2131296449;
        masterButReportsImage = 2131296450;
        masterButReportsText = 2131296451;
        masterHomePageLabel = 2131296452;
        masterLatestMainProjectTitle = 2131296453;
        masterLatestProjectTitle = 2131296454;
        masterMenuProgressBar = 2131296455;
        masterMenuSetup = 2131296456;
        master_status_bar = 2131296462;
        mediaLayout = 2131296463;
        mediaPlay = 2131296464;
        mediaSpeecDecode = 2131296465;
        newItemsRecyclerView = 2131296493;
        num_label11 = 2131296501;
        num_label12 = 2131296502;
        num_label21 = 2131296503;
        num_label22 = 2131296504;
        num_text11 = 2131296506;
        num_text12 = 2131296507;
        num_text21 = 2131296508;
        num_text22 = 2131296509;
        // The rb and rg assignments skip 2131296532, between register_instructions and rgItemType,
        // because that number belongs to the inline reportSaveSettings.
        rbSoundAndText = 2131296522;
        rbSoundOnly = 2131296523;
        rbSoundText = 2131296524;
        rbTypeObs = 2131296525;
        rbTypeText = 2131296526;
        rbTypeTitle = 2131296527;
        recyclerView = 2131296528;
        register_code = 2131296529;
        register_continue = 2131296530;
        register_instructions = 2131296531;
        rgItemType = 2131296533;
        rgSoundLabel = 2131296534;
        rgSoundRG = 2131296535;
        saveObs = 2131296539;
        searchButList = 2131296549;
        searchButListLabel = 2131296550;
        searchButText = 2131296551;
        searchTextLabel = 2131296553;
        setupMenuHelp = 2131296567;
        setupMenuSendLogs = 2131296568;
        setupWebUiLink = 2131296569;
        speectToTextLabel = 2131296588;
        status_bar = 2131296597;
        status_num_of_search = 2131296607;
        swVersionForUi = 2131296616;
        text_num_comments = 2131296643;
        toolbar = 2131296651;
        topSearchView = 2131296655;
        tvEmail = 2131296662;
        tvListName = 2131296663;
        tvProjName = 2131296664;
        tvReportName = 2131296665;
        // This last assignment completes class initialization. The class holds no other static
        // state, so after this line every field holds its final value.
        waitRefreshLarge = 2131296679;
    }
}
