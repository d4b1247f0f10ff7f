package com.dallario.tpan;

public final class R {
    public static final class anim {
        public static final int alpha_flash=0x7f040000;
        public static final int push_bottom_in=0x7f040001;
        public static final int push_bottom_out=0x7f040002;
        public static final int push_left_in=0x7f040003;
        public static final int push_left_out=0x7f040004;
        public static final int push_right_in=0x7f040005;
        public static final int push_right_out=0x7f040006;
        public static final int push_top_in=0x7f040007;
        public static final int push_top_out=0x7f040008;
        public static final int scale_in=0x7f040009;
        public static final int scale_out=0x7f04000a;
    }
    public static final class array {
        public static final int pref_gallery_sort_choices=0x7f070000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050005;
        public static final int blue=0x7f050000;
        public static final int bright_foreground_dark=0x7f050003;
        public static final int comic_text_color=0x7f050010;
        public static final int copyright_text_color=0x7f05000f;
        public static final int green=0x7f050009;
        public static final int grey=0x7f050007;
        public static final int hint_text_color=0x7f050004;
        public static final int login_background=0x7f05000d;
        public static final int red=0x7f05000a;
        public static final int selected_text_color=0x7f05000e;
        public static final int tab_indicator_text=0x7f050011;
        public static final int text_color=0x7f05000c;
        public static final int translucent_dark=0x7f050001;
        public static final int translucenter_dark=0x7f050002;
        public static final int transparent_bg=0x7f05000b;
        public static final int txt=0x7f050008;
        public static final int white=0x7f050006;
    }
    public static final class drawable {
        public static final int backup_btn_bg=0x7f020000;
        public static final int backup_normal=0x7f020001;
        public static final int backup_pressed=0x7f020002;
        public static final int black_divide_line=0x7f020003;
        public static final int border_frame_bg=0x7f020004;
        public static final int bottom_border_frame_bg=0x7f020005;
        public static final int bottom_btn_bg=0x7f020006;
        public static final int bottom_btn_empty=0x7f020007;
        public static final int bottom_btn_left_bg=0x7f020008;
        public static final int bottom_btn_mid_pressed=0x7f020009;
        public static final int bottom_btn_mkdir=0x7f02000a;
        public static final int bottom_btn_mkdir_pressed=0x7f02000b;
        public static final int bottom_btn_normal=0x7f02000c;
        public static final int bottom_btn_pressed=0x7f02000d;
        public static final int bottom_btn_upload=0x7f02000e;
        public static final int bottom_btn_upload_pressed=0x7f02000f;
        public static final int bottom_btn_uploadmusic=0x7f020010;
        public static final int bottom_btn_uploadmusic_pressed=0x7f020011;
        public static final int bottom_btn_uploadphoto=0x7f020012;
        public static final int bottom_btn_uploadphoto_pressed=0x7f020013;
        public static final int bottom_btn_uploadvideo=0x7f020014;
        public static final int bottom_btn_uploadvideo_pressed=0x7f020015;
        public static final int bottom_frame_bg=0x7f020016;
        public static final int bottom_left_backup_normal=0x7f020017;
        public static final int bottom_left_backup_pressed=0x7f020018;
        public static final int bottom_right_backup_normal=0x7f020019;
        public static final int bottom_right_backup_pressed=0x7f02001a;
        public static final int bottombar_btn_left_back_bg=0x7f02001b;
        public static final int bottombar_btn_right_back_bg=0x7f02001c;
        public static final int br_brightness=0x7f02001d;
        public static final int br_content_bg=0x7f02001e;
        public static final int br_fontsize=0x7f02001f;
        public static final int br_frame_bg_radius=0x7f020020;
        public static final int br_info_frame_bg=0x7f020021;
        public static final int br_menu_brightness=0x7f020022;
        public static final int br_menu_fontsize=0x7f020023;
        public static final int br_menu_page=0x7f020024;
        public static final int br_page=0x7f020025;
        public static final int camera=0x7f020026;
        public static final int camera_bottom_background=0x7f020027;
        public static final int camera_center_location=0x7f020028;
        public static final int camera_flash_background=0x7f020029;
        public static final int camera_record_video=0x7f02002a;
        public static final int camera_record_video_complete_record=0x7f02002b;
        public static final int camera_record_video_complete_see=0x7f02002c;
        public static final int camera_record_video_complete_take=0x7f02002d;
        public static final int camera_record_video_complete_upload=0x7f02002e;
        public static final int camera_recore_video_time=0x7f02002f;
        public static final int camera_setting_zoom_back=0x7f020030;
        public static final int camera_setting_zoom_mid_point=0x7f020031;
        public static final int camera_setting_zoom_small=0x7f020032;
        public static final int camera_settting_zoom_big=0x7f020033;
        public static final int camera_stop_record_video=0x7f020034;
        public static final int camera_take_photo_background=0x7f020035;
        public static final int camera_take_photo_begin=0x7f020036;
        public static final int camera_take_photo_front_image=0x7f020037;
        public static final int camera_take_photo_setting_flash=0x7f020038;
        public static final int camera_take_photo_setting_flash_off=0x7f020039;
        public static final int camera_take_photo_setting_flash_on=0x7f02003a;
        public static final int camera_video_background=0x7f02003b;
        public static final int cell_cancel2=0x7f02003c;
        public static final int custom_check_box=0x7f02003d;
        public static final int custom_checkbox_off=0x7f02003e;
        public static final int custom_checkbox_on=0x7f02003f;
        public static final int custom_progress=0x7f020040;
        public static final int document_icon=0x7f020041;
        public static final int document_icon_doc=0x7f020042;
        public static final int document_icon_pdf=0x7f020043;
        public static final int document_icon_ppt=0x7f020044;
        public static final int document_icon_txt=0x7f020045;
        public static final int document_icon_xls=0x7f020046;
        public static final int download_comic=0x7f020047;
        public static final int download_file=0x7f020048;
        public static final int download_now_flag=0x7f020049;
        public static final int download_ok_flag=0x7f02004a;
        public static final int ellipse_border_bg=0x7f02004b;
        public static final int file_chooser_return_home=0x7f02004c;
        public static final int file_chooser_return_parent=0x7f02004d;
        public static final int file_icon_32=0x7f02004e;
        public static final int folder_icon=0x7f02004f;
        public static final int folder_icon_document=0x7f020050;
        public static final int folder_icon_music=0x7f020051;
        public static final int folder_icon_myfile=0x7f020052;
        public static final int folder_icon_other=0x7f020053;
        public static final int folder_icon_photo=0x7f020054;
        public static final int folder_icon_recycle=0x7f020055;
        public static final int folder_icon_video=0x7f020056;
        public static final int frame_gallery_preview_album_mask=0x7f020057;
        public static final int gradient_divide_dark=0x7f020058;
        public static final int ic_error_mms_video_overlay=0x7f020059;
        public static final int ic_gallery_empty2=0x7f02005a;
        public static final int ic_gallery_video_overlay=0x7f02005b;
        public static final int icon=0x7f02005c;
        public static final int icon_2=0x7f02005d;
        public static final int image_cover=0x7f02005e;
        public static final int image_gallery_mask=0x7f02005f;
        public static final int image_icon=0x7f020060;
        public static final int indicate_arrowhead=0x7f020061;
        public static final int list_divider=0x7f020062;
        public static final int loadingpic=0x7f020063;
        public static final int loadingpic_progress=0x7f020064;
        public static final int login_background=0x7f020065;
        public static final int login_btn_bg=0x7f020066;
        public static final int login_btn_normal=0x7f020067;
        public static final int login_btn_pressed=0x7f020068;
        public static final int login_frame_bg=0x7f020069;
        public static final int logo_icon=0x7f02006a;
        public static final int logo_text=0x7f02006b;
        public static final int main_bg=0x7f02006c;
        public static final int menu_about=0x7f02006d;
        public static final int menu_clear=0x7f02006e;
        public static final int menu_close=0x7f02006f;
        public static final int menu_feedback=0x7f020070;
        public static final int menu_item_capture_upload=0x7f020071;
        public static final int menu_item_clear_history=0x7f020072;
        public static final int menu_item_download=0x7f020073;
        public static final int menu_item_make_folder=0x7f020074;
        public static final int menu_item_refresh=0x7f020075;
        public static final int menu_item_soundrecording_upload=0x7f020076;
        public static final int menu_item_upload=0x7f020077;
        public static final int menu_item_upload_file=0x7f020078;
        public static final int menu_item_upload_music=0x7f020079;
        public static final int menu_item_upload_picture=0x7f02007a;
        public static final int menu_item_upload_video=0x7f02007b;
        public static final int menu_item_videorecording_upload=0x7f02007c;
        public static final int menu_logout=0x7f02007d;
        public static final int menu_teach=0x7f02007e;
        public static final int missing_thumbnail_picture=0x7f02007f;
        public static final int missing_thumbnail_video=0x7f020080;
        public static final int movie_icon=0x7f020081;
        public static final int mul_select_all=0x7f020082;
        public static final int mul_select_cancel=0x7f020083;
        public static final int mul_select_clear_history=0x7f020084;
        public static final int mul_select_upload=0x7f020085;
        public static final int mul_select_upload_gray=0x7f020086;
        public static final int music_icon=0x7f020087;
        public static final int music_player_bg=0x7f020088;
        public static final int music_player_close=0x7f020089;
        public static final int music_player_next_normal=0x7f02008a;
        public static final int music_player_next_pressed=0x7f02008b;
        public static final int music_player_next_style=0x7f02008c;
        public static final int music_player_pause_normal=0x7f02008d;
        public static final int music_player_pause_pressed=0x7f02008e;
        public static final int music_player_pause_style=0x7f02008f;
        public static final int music_player_play_normal=0x7f020090;
        public static final int music_player_play_pressed=0x7f020091;
        public static final int music_player_play_style=0x7f020092;
        public static final int music_player_popup_bg=0x7f020093;
        public static final int music_player_preview_normal=0x7f020094;
        public static final int music_player_preview_pressed=0x7f020095;
        public static final int music_player_preview_style=0x7f020096;
        public static final int music_player_progress_bg=0x7f020097;
        public static final int music_player_progress_first_progress=0x7f020098;
        public static final int music_player_progress_second_progress=0x7f020099;
        public static final int music_player_seekbar_style=0x7f02009a;
        public static final int normal_btn_bround=0x7f02009b;
        public static final int notsupportformat=0x7f02009c;
        public static final int open_file=0x7f02009d;
        public static final int open_folder=0x7f02009e;
        public static final int panel_bg_radius=0x7f02009f;
        public static final int photo_preview_folder=0x7f0200a0;
        public static final int photo_preview_loading=0x7f0200a1;
        public static final int photo_preview_not_picture=0x7f0200a2;
        public static final int photo_preview_transparent=0x7f0200a3;
        public static final int popup_menu_bg=0x7f0200a4;
        public static final int popup_menu_title_bg=0x7f0200a5;
        public static final int presentation_step1=0x7f0200a6;
        public static final int presentation_step2=0x7f0200a7;
        public static final int presentation_step3=0x7f0200a8;
        public static final int presentation_step4=0x7f0200a9;
        public static final int progress_bar_icon=0x7f0200aa;
        public static final int progress_dot_icon=0x7f0200ab;
        public static final int register_btn_bg=0x7f0200ac;
        public static final int register_btn_normal=0x7f0200ad;
        public static final int register_btn_pressed=0x7f0200ae;
        public static final int register_frame_bg=0x7f0200af;
        public static final int scrollbar_icon1=0x7f0200b0;
        public static final int scrollbar_icon2=0x7f0200b1;
        public static final int scrollbar_icon3=0x7f0200b2;
        public static final int scrollbar_icon4=0x7f0200b3;
        public static final int scrollbar_icon5=0x7f0200b4;
        public static final int seekbar_back=0x7f0200b5;
        public static final int seekbar_progress=0x7f0200b6;
        public static final int seekbar_style=0x7f0200b7;
        public static final int seekbar_thumb=0x7f0200b8;
        public static final int setting_about=0x7f0200b9;
        public static final int setting_acount=0x7f0200ba;
        public static final int setting_activities=0x7f0200bb;
        public static final int setting_backup_photo=0x7f0200bc;
        public static final int setting_bg_corner_down=0x7f0200bd;
        public static final int setting_bg_corner_down_pressed=0x7f0200be;
        public static final int setting_bg_corner_up=0x7f0200bf;
        public static final int setting_bg_corner_up_pressed=0x7f0200c0;
        public static final int setting_bg_no_corner=0x7f0200c1;
        public static final int setting_bg_no_corner_pressed=0x7f0200c2;
        public static final int setting_btn_bg_down=0x7f0200c3;
        public static final int setting_btn_bg_no_corner=0x7f0200c4;
        public static final int setting_btn_bg_up=0x7f0200c5;
        public static final int setting_check_box=0x7f0200c6;
        public static final int setting_checkbox_off=0x7f0200c7;
        public static final int setting_checkbox_on=0x7f0200c8;
        public static final int setting_checkupdate=0x7f0200c9;
        public static final int setting_clear=0x7f0200ca;
        public static final int setting_exit=0x7f0200cb;
        public static final int setting_feedback=0x7f0200cc;
        public static final int setting_help=0x7f0200cd;
        public static final int setting_logout=0x7f0200ce;
        public static final int setting_space=0x7f0200cf;
        public static final int slidingdrawer_close=0x7f0200d0;
        public static final int slidingdrawer_open=0x7f0200d1;
        public static final int soundrecord_btn_bg=0x7f0200d2;
        public static final int sr_bottom_background=0x7f0200d3;
        public static final int sr_bottom_division=0x7f0200d4;
        public static final int sr_bottom_state_pressed=0x7f0200d5;
        public static final int sr_middle_background480680=0x7f0200d6;
        public static final int sr_middle_circle=0x7f0200d7;
        public static final int sr_middle_hand=0x7f0200d8;
        public static final int sr_middle_vumter=0x7f0200d9;
        public static final int sr_pause_button=0x7f0200da;
        public static final int sr_play_button=0x7f0200db;
        public static final int sr_play_button_gray=0x7f0200dc;
        public static final int sr_record_button=0x7f0200dd;
        public static final int sr_stop_button=0x7f0200de;
        public static final int sr_top_background=0x7f0200df;
        public static final int sr_top_white_cover=0x7f0200e0;
        public static final int sr_upload_button=0x7f0200e1;
        public static final int sr_upload_button_gray=0x7f0200e2;
        public static final int tab_indicator=0x7f0200e3;
        public static final int tab_indicator_document=0x7f0200e4;
        public static final int tab_indicator_file=0x7f0200e5;
        public static final int tab_indicator_music=0x7f0200e6;
        public static final int tab_indicator_photo=0x7f0200e7;
        public static final int tab_indicator_video=0x7f0200e8;
        public static final int tab_item_document=0x7f0200e9;
        public static final int tab_item_document_pressed=0x7f0200ea;
        public static final int tab_item_document_sel=0x7f0200eb;
        public static final int tab_item_download=0x7f0200ec;
        public static final int tab_item_download_pressed=0x7f0200ed;
        public static final int tab_item_download_sel=0x7f0200ee;
        public static final int tab_item_file=0x7f0200ef;
        public static final int tab_item_file_pressed=0x7f0200f0;
        public static final int tab_item_file_sel=0x7f0200f1;
        public static final int tab_item_home=0x7f0200f2;
        public static final int tab_item_home_pressed=0x7f0200f3;
        public static final int tab_item_home_sel=0x7f0200f4;
        public static final int tab_item_more=0x7f0200f5;
        public static final int tab_item_more_pressed=0x7f0200f6;
        public static final int tab_item_more_sel=0x7f0200f7;
        public static final int tab_item_music=0x7f0200f8;
        public static final int tab_item_music_pressed=0x7f0200f9;
        public static final int tab_item_music_sel=0x7f0200fa;
        public static final int tab_item_photo=0x7f0200fb;
        public static final int tab_item_photo_pressed=0x7f0200fc;
        public static final int tab_item_photo_sel=0x7f0200fd;
        public static final int tab_item_sel_bg=0x7f0200fe;
        public static final int tab_item_upload=0x7f0200ff;
        public static final int tab_item_upload_pressed=0x7f020100;
        public static final int tab_item_upload_sel=0x7f020101;
        public static final int tab_item_video=0x7f020102;
        public static final int tab_item_video_pressed=0x7f020103;
        public static final int tab_item_video_sel=0x7f020104;
        public static final int thumb=0x7f020105;
        public static final int thumb_normal=0x7f020106;
        public static final int thumb_pressed=0x7f020107;
        public static final int tip_gesture=0x7f020108;
        public static final int titlebar_bg=0x7f020109;
        public static final int titlebar_bg_xml=0x7f02010a;
        public static final int titlebar_btn_left_back_bg=0x7f02010b;
        public static final int titlebar_btn_right_upload_bg=0x7f02010c;
        public static final int upload_comic=0x7f02010d;
        public static final int upload_normal=0x7f02010e;
        public static final int upload_pressed=0x7f02010f;
    }
    public static final class id {
        public static final int SecondaryProgress=0x01010000;
        public static final int act_download_toolbar=0x7f0a0008;
        public static final int act_download_view=0x7f0a0002;
        public static final int act_upload_view=0x7f0a002f;
        public static final int albums=0x7f0a008a;
        public static final int body=0x7f0a00df;
        public static final int bottom_btn_left=0x7f0a000e;
        public static final int bottom_btn_right=0x7f0a0010;
        public static final int bottom_button_container=0x7f0a000d;
        public static final int btn_cancelupdate=0x7f0a0058;
        public static final int btn_doupdate=0x7f0a0057;
        public static final int camera_take_photo_setting_flash_framelayout=0x7f0a004a;
        public static final int camera_take_photo_setting_flash_relativelayout=0x7f0a004b;
        public static final int checkBox_file=0x7f0a0067;
        public static final int checkupdate_progressBar=0x7f0a0056;
        public static final int checkupdate_show=0x7f0a0055;
        public static final int close=0x7f0a00e1;
        public static final int close_frameLayout=0x7f0a00e0;
        public static final int complete_photo_horizontal=0x7f0a0051;
        public static final int complete_video_horizontal=0x7f0a0054;
        public static final int context_menu_title_text=0x7f0a005a;
        public static final int control_icon=0x7f0a0037;
        public static final int control_pannel=0x7f0a0034;
        public static final int control_seekbar=0x7f0a0039;
        public static final int control_statu_box=0x7f0a0036;
        public static final int control_text=0x7f0a0038;
        public static final int control_text1=0x7f0a0035;
        public static final int current_time=0x7f0a00e4;
        public static final int demoheader_title=0x7f0a0075;
        public static final int download_act_comic_view=0x7f0a0005;
        public static final int download_act_empty_imageview=0x7f0a0006;
        public static final int download_act_empty_textview=0x7f0a0007;
        public static final int download_listView=0x7f0a0004;
        public static final int drawer=0x7f0a00ce;
        public static final int ext_info=0x7f0a00de;
        public static final int ext_info_container=0x7f0a00dd;
        public static final int feedback_cancel=0x7f0a0061;
        public static final int feedback_edit_bug_opinion=0x7f0a005c;
        public static final int feedback_edit_relation=0x7f0a005e;
        public static final int feedback_ok=0x7f0a0060;
        public static final int feedback_progressBar=0x7f0a005f;
        public static final int file_checkBox_clear=0x7f0a00d3;
        public static final int file_chooser_listView=0x7f0a0062;
        public static final int file_chooser_titlebar_text=0x7f0a006d;
        public static final int file_chooser_toolbar=0x7f0a0064;
        public static final int file_create_at=0x7f0a007b;
        public static final int file_download_progressbar=0x7f0a007c;
        public static final int file_external_container=0x7f0a00d4;
        public static final int file_external_container2=0x7f0a00d5;
        public static final int file_external_operation=0x7f0a0078;
        public static final int file_icon=0x7f0a0076;
        public static final int file_icon_container=0x7f0a0065;
        public static final int file_icon_download_ok=0x7f0a0077;
        public static final int file_info=0x7f0a006a;
        public static final int file_info_container=0x7f0a0069;
        public static final int file_name=0x7f0a0079;
        public static final int file_size=0x7f0a007a;
        public static final int file_transfer_error=0x7f0a00d6;
        public static final int file_waiting_hint=0x7f0a00d7;
        public static final int finish_register=0x7f0a00ab;
        public static final int folder_name=0x7f0a009e;
        public static final int frame=0x7f0a0041;
        public static final int frame_layout=0x7f0a0040;
        public static final int frame_video_layout=0x7f0a00c3;
        public static final int frm_layout_no_progress=0x7f0a00d2;
        public static final int frm_layout_progress=0x7f0a00d1;
        public static final int gallery=0x7f0a00d0;
        public static final int grid=0x7f0a008b;
        public static final int grid_ctrl=0x7f0a0097;
        public static final int icon=0x7f0a00db;
        public static final int imageViewCover=0x7f0a00ae;
        public static final int imageView_file_icon=0x7f0a0066;
        public static final int image_switcher=0x7f0a009f;
        public static final int left_text=0x7f0a0088;
        public static final int linearlayout=0x7f0a00cf;
        public static final int list_ctrl=0x7f0a0073;
        public static final int list_head_linearLayout=0x7f0a0074;
        public static final int list_tip_when_empty=0x7f0a0063;
        public static final int loading_progress=0x7f0a000c;
        public static final int loading_progress_bar=0x7f0a0084;
        public static final int loading_progress_text=0x7f0a0085;
        public static final int local_viewpager=0x7f0a00cd;
        public static final int location=0x7f0a004d;
        public static final int login_btn_login=0x7f0a0082;
        public static final int login_btn_register=0x7f0a0083;
        public static final int login_frame_root=0x7f0a003e;
        public static final int login_password=0x7f0a0081;
        public static final int login_username=0x7f0a0080;
        public static final int logo_area=0x7f0a007d;
        public static final int logo_area2=0x7f0a007e;
        public static final int main_container=0x7f0a0072;
        public static final int media_picker_toolbar=0x7f0a008c;
        public static final int menu_bright=0x7f0a00ec;
        public static final int menu_fontsize=0x7f0a00ed;
        public static final int menu_skip=0x7f0a00eb;
        public static final int message=0x7f0a00a0;
        public static final int middleImageView=0x7f0a00af;
        public static final int mul_select_all=0x7f0a0091;
        public static final int mul_select_all_icon=0x7f0a0092;
        public static final int mul_select_all_text=0x7f0a0093;
        public static final int mul_select_upload=0x7f0a0094;
        public static final int mul_select_upload_icon=0x7f0a0095;
        public static final int mul_select_upload_text=0x7f0a0096;
        public static final int name=0x7f0a00dc;
        public static final int new_image_icon=0x7f0a0098;
        public static final int new_image_icon_mask=0x7f0a0099;
        public static final int new_image_text=0x7f0a009a;
        public static final int new_images_gridview=0x7f0a009b;
        public static final int new_images_picker_toolbar=0x7f0a009c;
        public static final int next=0x7f0a00ea;
        public static final int no_images=0x7f0a008d;
        public static final int no_pictures_image=0x7f0a008e;
        public static final int photo_preview=0x7f0a009d;
        public static final int play=0x7f0a00e9;
        public static final int play_button=0x7f0a00b2;
        public static final int play_button_icon=0x7f0a00b3;
        public static final int play_button_text=0x7f0a00b4;
        public static final int play_relativelayout=0x7f0a00e7;
        public static final int popup_menu_body=0x7f0a00da;
        public static final int popup_menu_container=0x7f0a00d8;
        public static final int popup_menu_title=0x7f0a00d9;
        public static final int preview=0x7f0a00e8;
        public static final int progress=0x7f0a006e;
        public static final int progress_bar=0x7f0a000a;
        public static final int progress_dot=0x7f0a00bd;
        public static final int progress_number=0x7f0a0071;
        public static final int progress_percent=0x7f0a006f;
        public static final int progress_rate=0x7f0a0070;
        public static final int re_send_sms=0x7f0a00aa;
        public static final int recode_video_stopbegin_relativelayout=0x7f0a00c6;
        public static final int record_button=0x7f0a00b5;
        public static final int record_button_icon=0x7f0a00b6;
        public static final int record_button_text=0x7f0a00b7;
        public static final int record_video_VideoView=0x7f0a00c4;
        public static final int record_video_all_relativelayout=0x7f0a004f;
        public static final int record_video_complete_dialog_again_button=0x7f0a0052;
        public static final int record_video_complete_dialog_openview_button=0x7f0a00cb;
        public static final int record_video_complete_dialog_openview_framelayout=0x7f0a00ca;
        public static final int record_video_complete_dialog_uploadtot_button=0x7f0a0053;
        public static final int record_video_complete_include=0x7f0a0050;
        public static final int record_video_complete_relativelayout1=0x7f0a00c8;
        public static final int record_video_complete_relativelayout2=0x7f0a00c9;
        public static final int record_video_stopbegin_button=0x7f0a00c7;
        public static final int record_video_time_chronometer=0x7f0a00c5;
        public static final int register_frame_bg=0x7f0a00a4;
        public static final int register_frame_root=0x7f0a00a1;
        public static final int register_info_collect_layout=0x7f0a00a2;
        public static final int register_password=0x7f0a00a6;
        public static final int register_password_again=0x7f0a00a7;
        public static final int register_progress_bar=0x7f0a00a8;
        public static final int register_progress_text=0x7f0a00a9;
        public static final int register_success_layout=0x7f0a00a3;
        public static final int register_username=0x7f0a00a5;
        public static final int root=0x7f0a0089;
        public static final int screen=0x7f0a0087;
        public static final int seekbar=0x7f0a00e5;
        public static final int seekbar_relativeLayout=0x7f0a00e3;
        public static final int setting_about=0x7f0a0026;
        public static final int setting_about_icon=0x7f0a0027;
        public static final int setting_about_text=0x7f0a0028;
        public static final int setting_acount_info=0x7f0a0011;
        public static final int setting_acount_info_icon=0x7f0a0012;
        public static final int setting_acount_info_text=0x7f0a0013;
        public static final int setting_activities=0x7f0a0019;
        public static final int setting_activities_icon=0x7f0a001a;
        public static final int setting_activities_text=0x7f0a001b;
        public static final int setting_check_new_image_checkbox=0x7f0a001f;
        public static final int setting_check_newimage=0x7f0a001c;
        public static final int setting_check_newimage_icon=0x7f0a001d;
        public static final int setting_check_newimage_text=0x7f0a001e;
        public static final int setting_checkupdate=0x7f0a0029;
        public static final int setting_checkupdate_icon=0x7f0a002a;
        public static final int setting_checkupdate_text=0x7f0a002b;
        public static final int setting_clear_caches=0x7f0a0020;
        public static final int setting_clear_caches_icon=0x7f0a0021;
        public static final int setting_clear_caches_text=0x7f0a0022;
        public static final int setting_exit=0x7f0a002c;
        public static final int setting_exit_icon=0x7f0a002d;
        public static final int setting_exit_text=0x7f0a002e;
        public static final int setting_help=0x7f0a0023;
        public static final int setting_help_icon=0x7f0a0024;
        public static final int setting_help_text=0x7f0a0025;
        public static final int setting_space_info=0x7f0a0014;
        public static final int setting_space_info_icon=0x7f0a0015;
        public static final int setting_space_info_percent_text=0x7f0a0018;
        public static final int setting_space_info_text=0x7f0a0016;
        public static final int setting_space_progressBar=0x7f0a0017;
        public static final int switcher=0x7f0a00cc;
        public static final int tab_indicator_icon=0x7f0a00bb;
        public static final int tab_indicator_title=0x7f0a00bc;
        public static final int take_photo_VideoView=0x7f0a0042;
        public static final int take_photo_all_relativelayout=0x7f0a0043;
        public static final int take_photo_button=0x7f0a0045;
        public static final int take_photo_button_relativelayout=0x7f0a0044;
        public static final int take_photo_complete_dialog_again_button=0x7f0a0049;
        public static final int take_photo_complete_dialog_uploadtot_button=0x7f0a0047;
        public static final int take_photo_complete_relativelayout1=0x7f0a0046;
        public static final int take_photo_complete_relativelayout2=0x7f0a0048;
        public static final int take_photo_flashmode_setting_button=0x7f0a004c;
        public static final int take_photo_location=0x7f0a004e;
        public static final int textView_file_name=0x7f0a0068;
        public static final int textView_file_size=0x7f0a006b;
        public static final int textView_file_time=0x7f0a006c;
        public static final int textview_prompt_ctrl=0x7f0a003f;
        public static final int thumbnail=0x7f0a008f;
        public static final int timerView=0x7f0a00ad;
        public static final int timerViewLayout=0x7f0a00ac;
        public static final int title=0x7f0a0090;
        public static final int title_icon=0x7f0a0059;
        public static final int title_relativeLayout=0x7f0a00e2;
        public static final int titlebar=0x7f0a0003;
        public static final int titlebar_button_left=0x7f0a00be;
        public static final int titlebar_button_right=0x7f0a00c1;
        public static final int titlebar_button_right_task_count=0x7f0a00c2;
        public static final int titlebar_right_button_container=0x7f0a00c0;
        public static final int titlebar_text=0x7f0a00bf;
        public static final int top_bar=0x7f0a003a;
        public static final int top_bar_bookname=0x7f0a003c;
        public static final int top_bar_progress=0x7f0a003b;
        public static final int top_bar_time=0x7f0a003d;
        public static final int total_time=0x7f0a00e6;
        public static final int tv_about_show_detail=0x7f0a0001;
        public static final int tv_about_version_name=0x7f0a0000;
        public static final int tv_bug_opinion_tip=0x7f0a005b;
        public static final int tv_relation_tip=0x7f0a005d;
        public static final int upload_act_comic_view=0x7f0a0031;
        public static final int upload_act_empty_imageview=0x7f0a0032;
        public static final int upload_act_empty_textview=0x7f0a0033;
        public static final int upload_button=0x7f0a00b8;
        public static final int upload_button_icon=0x7f0a00b9;
        public static final int upload_button_text=0x7f0a00ba;
        public static final int upload_listView=0x7f0a0030;
        public static final int user_info_show_frame=0x7f0a007f;
        public static final int uvMeter=0x7f0a00b1;
        public static final int view_content=0x7f0a0086;
        public static final int view_pic_bottom_bar_progress=0x7f0a000f;
        public static final int viewpager=0x7f0a000b;
        public static final int vumterView=0x7f0a00b0;
        public static final int web_container=0x7f0a0009;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int act_download=0x7f030001;
        public static final int act_lottery=0x7f030002;
        public static final int act_online_image_viewer=0x7f030003;
        public static final int act_setting=0x7f030004;
        public static final int act_upload=0x7f030005;
        public static final int book_reader=0x7f030006;
        public static final int br_top_bar=0x7f030007;
        public static final int bridge=0x7f030008;
        public static final int camera=0x7f030009;
        public static final int camera_complete_photo_horizontal=0x7f03000a;
        public static final int camera_complete_video_horizontal=0x7f03000b;
        public static final int checkupdate_dialog=0x7f03000c;
        public static final int context_menu_title=0x7f03000d;
        public static final int custom_toast_layout=0x7f03000e;
        public static final int feedback_dialog=0x7f03000f;
        public static final int file_chooser_view=0x7f030010;
        public static final int file_chooser_view_item=0x7f030011;
        public static final int file_chooser_view_title=0x7f030012;
        public static final int file_dialog_progress=0x7f030013;
        public static final int file_explorer=0x7f030014;
        public static final int fileinfo_list_header=0x7f030015;
        public static final int fileinfo_list_item=0x7f030016;
        public static final int home_list_item=0x7f030017;
        public static final int login=0x7f030018;
        public static final int main=0x7f030019;
        public static final int master=0x7f03001a;
        public static final int media_picker_gallery_title=0x7f03001b;
        public static final int media_picker_gallerypicker=0x7f03001c;
        public static final int media_picker_image_gallery=0x7f03001d;
        public static final int media_picker_item=0x7f03001e;
        public static final int media_picker_no_images=0x7f03001f;
        public static final int mul_select_bottom_bar=0x7f030020;
        public static final int myphoto=0x7f030021;
        public static final int new_image_gridview_item=0x7f030022;
        public static final int new_images_gallery=0x7f030023;
        public static final int new_images_gridview_item=0x7f030024;
        public static final int photo_gridview_item=0x7f030025;
        public static final int presentation=0x7f030026;
        public static final int progress_dialog=0x7f030027;
        public static final int register=0x7f030028;
        public static final int register_info_collect=0x7f030029;
        public static final int register_success=0x7f03002a;
        public static final int soundrecord=0x7f03002b;
        public static final int soundrecord_bottom_bar=0x7f03002c;
        public static final int tab_indicator=0x7f03002d;
        public static final int title_bar=0x7f03002e;
        public static final int video=0x7f03002f;
        public static final int viewpicture=0x7f030030;
        public static final int widget_history_list_item=0x7f030031;
        public static final int widget_history_list_item_error=0x7f030032;
        public static final int widget_history_list_item_finish=0x7f030033;
        public static final int widget_history_list_item_transfering=0x7f030034;
        public static final int widget_history_list_item_waiting=0x7f030035;
        public static final int widget_list_item_seperator_as_footer=0x7f030036;
        public static final int widget_popup_menu=0x7f030037;
        public static final int widget_popup_menu_item=0x7f030038;
        public static final int widget_popup_music_player=0x7f030039;
    }
    public static final class menu {
        public static final int reader_menu=0x7f090000;
    }
    public static final class string {
        public static final int about_show_compatibility=0x7f0600a3;
        public static final int about_show_copyright=0x7f0600a5;
        public static final int about_show_detail=0x7f0600a4;
        public static final int about_show_user_info=0x7f0600a2;
        public static final int about_show_version_info=0x7f0600a1;
        public static final int about_title=0x7f0600a0;
        public static final int accept=0x7f060100;
        public static final int all_images=0x7f0600cc;
        public static final int all_videos=0x7f0600cd;
        public static final int app_foreground_isrunning=0x7f060004;
        public static final int app_name=0x7f060000;
        public static final int app_name_cn=0x7f060001;
        public static final int audio_db_album_name=0x7f060104;
        public static final int audio_db_artist_name=0x7f060103;
        public static final int audio_db_playlist_name=0x7f060105;
        public static final int audio_db_title_format=0x7f060118;
        public static final int backup_photo_task_finish=0x7f060095;
        public static final int begin_download_package=0x7f06009c;
        public static final int begin_download_uplivexml=0x7f060097;
        public static final int bottom_btn_upload_data=0x7f06006e;
        public static final int bottom_btn_upload_music=0x7f06006d;
        public static final int bottom_btn_upload_picture=0x7f06006b;
        public static final int bottom_btn_upload_video=0x7f06006c;
        public static final int btn_cancel=0x7f060029;
        public static final int btn_confirm=0x7f060028;
        public static final int btn_finish=0x7f06002a;
        public static final int btn_iknown=0x7f060027;
        public static final int btn_later=0x7f06002f;
        public static final int btn_look=0x7f06002e;
        public static final int btn_ok=0x7f06002d;
        public static final int btn_resend_validate_sms=0x7f06002c;
        public static final int btn_upgrade_now=0x7f06002b;
        public static final int button_ok=0x7f060102;
        public static final int camera_flash_auto_meg=0x7f060113;
        public static final int camera_flash_off_meg=0x7f060114;
        public static final int camera_flash_on_meg=0x7f060115;
        public static final int camera_gallery_photos_text=0x7f0600d9;
        public static final int camera_init_failed=0x7f060116;
        public static final int camera_label=0x7f0600ce;
        public static final int camera_pick_wallpaper=0x7f0600da;
        public static final int camera_record_video_begin_message=0x7f060112;
        public static final int camera_record_video_unsupport_setting_message=0x7f060111;
        public static final int camera_setas_wallpaper=0x7f0600db;
        public static final int data_not_ready=0x7f0600c2;
        public static final int data_not_support=0x7f0600c3;
        public static final int delete_file_failed=0x7f0600bf;
        public static final int delete_local_file_success=0x7f0600c7;
        public static final int delete_tpan_file_success=0x7f0600c8;
        public static final int dialog_download_error_cancel_by_user=0x7f06003b;
        public static final int dialog_download_error_msg=0x7f06003a;
        public static final int dialog_download_error_title=0x7f060039;
        public static final int dialog_download_title=0x7f060035;
        public static final int dialog_error_no_network=0x7f060032;
        public static final int dialog_error_no_space=0x7f060034;
        public static final int dialog_error_normal=0x7f060031;
        public static final int dialog_error_remote_failed=0x7f060033;
        public static final int dialog_get_sub_list_error_msg=0x7f060038;
        public static final int dialog_get_sub_list_error_title=0x7f060037;
        public static final int dialog_logout_confirm_msg=0x7f060048;
        public static final int dialog_logout_confirm_title=0x7f060047;
        public static final int dialog_prompt_clear_cache=0x7f06004c;
        public static final int dialog_prompt_function_not_support_msg=0x7f06004a;
        public static final int dialog_prompt_function_not_support_title=0x7f060049;
        public static final int dialog_prompt_no_activity_network=0x7f06004e;
        public static final int dialog_prompt_study_step=0x7f060052;
        public static final int dialog_quit_confirm_msg=0x7f060050;
        public static final int dialog_quit_confirm_title=0x7f06004f;
        public static final int dialog_title_clear_cache=0x7f06004b;
        public static final int dialog_title_no_activity_network=0x7f06004d;
        public static final int dialog_title_study_step=0x7f060051;
        public static final int dialog_upload_error_cancel_by_user=0x7f06003f;
        public static final int dialog_upload_error_msg=0x7f06003d;
        public static final int dialog_upload_error_msg_with_state=0x7f06003e;
        public static final int dialog_upload_error_out_of_daily_flow=0x7f060041;
        public static final int dialog_upload_error_out_of_memory=0x7f060040;
        public static final int dialog_upload_error_out_of_month_flow=0x7f060043;
        public static final int dialog_upload_error_out_of_week_flow=0x7f060042;
        public static final int dialog_upload_error_out_of_year_flow=0x7f060044;
        public static final int dialog_upload_error_read_file_failed=0x7f060045;
        public static final int dialog_upload_error_title=0x7f06003c;
        public static final int dialog_upload_success_msg=0x7f060046;
        public static final int dialog_upload_title=0x7f060036;
        public static final int discard=0x7f060101;
        public static final int download_comic_text=0x7f060094;
        public static final int download_history_clear=0x7f060086;
        public static final int download_history_selectall=0x7f060084;
        public static final int download_history_unselectall=0x7f060085;
        public static final int download_record_clear_download_data_record=0x7f06008b;
        public static final int download_record_download_just_now=0x7f06008d;
        public static final int download_record_downloading_now=0x7f06008c;
        public static final int download_record_no_data=0x7f06008a;
        public static final int download_record_title=0x7f060089;
        public static final int empty_list_prompt=0x7f060062;
        public static final int empty_string=0x7f060030;
        public static final int end_download_package=0x7f06009d;
        public static final int err_0=0x7f06011e;
        public static final int err_1=0x7f06011f;
        public static final int err_10001=0x7f060143;
        public static final int err_1001=0x7f060124;
        public static final int err_1002=0x7f060125;
        public static final int err_1003=0x7f060126;
        public static final int err_1005=0x7f060127;
        public static final int err_1006=0x7f060128;
        public static final int err_1007=0x7f060129;
        public static final int err_1008=0x7f06012a;
        public static final int err_1009=0x7f06012b;
        public static final int err_1010=0x7f06012c;
        public static final int err_1011=0x7f06012d;
        public static final int err_1012=0x7f06012e;
        public static final int err_1013=0x7f06012f;
        public static final int err_1014=0x7f060130;
        public static final int err_1015=0x7f060131;
        public static final int err_1016=0x7f060132;
        public static final int err_1017=0x7f060133;
        public static final int err_1018=0x7f060134;
        public static final int err_1019=0x7f060135;
        public static final int err_1020=0x7f060136;
        public static final int err_1021=0x7f060137;
        public static final int err_1022=0x7f060138;
        public static final int err_1023=0x7f060139;
        public static final int err_1024=0x7f06013a;
        public static final int err_1025=0x7f06013b;
        public static final int err_1026=0x7f06013c;
        public static final int err_1027=0x7f06013d;
        public static final int err_1028=0x7f06013e;
        public static final int err_1029=0x7f06013f;
        public static final int err_1030=0x7f060140;
        public static final int err_1031=0x7f060141;
        public static final int err_1032=0x7f060142;
        public static final int err_12007=0x7f060144;
        public static final int err_12017=0x7f060145;
        public static final int err_12018=0x7f060146;
        public static final int err_2=0x7f060120;
        public static final int err_2000=0x7f060147;
        public static final int err_2001=0x7f060148;
        public static final int err_2002=0x7f060149;
        public static final int err_2003=0x7f06014a;
        public static final int err_2004=0x7f06014b;
        public static final int err_2005=0x7f06014c;
        public static final int err_2006=0x7f06014d;
        public static final int err_2007=0x7f06014e;
        public static final int err_2008=0x7f06014f;
        public static final int err_2009=0x7f060150;
        public static final int err_2010=0x7f060151;
        public static final int err_2011=0x7f060152;
        public static final int err_2012=0x7f060153;
        public static final int err_2013=0x7f060154;
        public static final int err_2014=0x7f060155;
        public static final int err_2015=0x7f060156;
        public static final int err_2016=0x7f060157;
        public static final int err_2017=0x7f060158;
        public static final int err_2018=0x7f060159;
        public static final int err_2019=0x7f06015a;
        public static final int err_2020=0x7f06015b;
        public static final int err_2021=0x7f06015c;
        public static final int err_2022=0x7f06015d;
        public static final int err_2023=0x7f06015e;
        public static final int err_2024=0x7f06015f;
        public static final int err_2029=0x7f060160;
        public static final int err_2030=0x7f060161;
        public static final int err_2031=0x7f060162;
        public static final int err_3000=0x7f060163;
        public static final int err_3001=0x7f060164;
        public static final int err_3002=0x7f060165;
        public static final int err_3003=0x7f060166;
        public static final int err_3004=0x7f060167;
        public static final int err_3005=0x7f060168;
        public static final int err_3006=0x7f060169;
        public static final int err_3007=0x7f06016a;
        public static final int err_3008=0x7f06016b;
        public static final int err_3009=0x7f06016c;
        public static final int err_3010=0x7f06016d;
        public static final int err_3011=0x7f06016e;
        public static final int err_3012=0x7f06016f;
        public static final int err_3013=0x7f060170;
        public static final int err_3014=0x7f060171;
        public static final int err_3015=0x7f060172;
        public static final int err_3016=0x7f060173;
        public static final int err_3017=0x7f060174;
        public static final int err_3018=0x7f060175;
        public static final int err_3019=0x7f060176;
        public static final int err_3020=0x7f060177;
        public static final int err_3022=0x7f060178;
        public static final int err_3023=0x7f060179;
        public static final int err_3100=0x7f06017a;
        public static final int err_3101=0x7f06017b;
        public static final int err_3102=0x7f06017c;
        public static final int err_3103=0x7f06017d;
        public static final int err_3104=0x7f06017e;
        public static final int err_3200=0x7f06017f;
        public static final int err_3201=0x7f060180;
        public static final int err_3202=0x7f060181;
        public static final int err_4000=0x7f060188;
        public static final int err_4001=0x7f060189;
        public static final int err_4002=0x7f06018a;
        public static final int err_4003=0x7f06018b;
        public static final int err_4004=0x7f06018c;
        public static final int err_4005=0x7f06018d;
        public static final int err_4006=0x7f06018e;
        public static final int err_4007=0x7f06018f;
        public static final int err_4008=0x7f060190;
        public static final int err_4009=0x7f060191;
        public static final int err_4010=0x7f060192;
        public static final int err_4011=0x7f060193;
        public static final int err_5000=0x7f060182;
        public static final int err_5001=0x7f060183;
        public static final int err_5002=0x7f060184;
        public static final int err_5003=0x7f060185;
        public static final int err_5004=0x7f060186;
        public static final int err_5005=0x7f060187;
        public static final int err_65535=0x7f06011d;
        public static final int err_negative_1=0x7f060121;
        public static final int err_negative_2=0x7f060122;
        public static final int err_negative_5=0x7f060123;
        public static final int error_app_internal=0x7f060107;
        public static final int error_download_package=0x7f06009e;
        public static final int error_mediadb_new_record=0x7f060108;
        public static final int error_sdcard_access=0x7f060106;
        public static final int exit_warning=0x7f0600bc;
        public static final int feedback_bug_opinion=0x7f060058;
        public static final int feedback_bug_opinion_tip=0x7f060059;
        public static final int feedback_content_too_short=0x7f06005c;
        public static final int feedback_failed=0x7f06005e;
        public static final int feedback_relation=0x7f06005a;
        public static final int feedback_relation_tip=0x7f06005b;
        public static final int feedback_submit=0x7f06005f;
        public static final int feedback_success=0x7f06005d;
        public static final int feedback_title=0x7f060056;
        public static final int feedback_welcome=0x7f060057;
        public static final int file_chooser_cannt_read_system_file=0x7f060080;
        public static final int file_chooser_choose_image=0x7f060071;
        public static final int file_chooser_choose_music=0x7f060070;
        public static final int file_chooser_choose_video=0x7f060072;
        public static final int file_chooser_dialog_cancel=0x7f06007a;
        public static final int file_chooser_dialog_upload=0x7f060079;
        public static final int file_chooser_empty_folder=0x7f06007c;
        public static final int file_chooser_no_image=0x7f06007f;
        public static final int file_chooser_no_music=0x7f06007e;
        public static final int file_chooser_no_video=0x7f06007d;
        public static final int file_chooser_return_document=0x7f060078;
        public static final int file_chooser_return_file=0x7f060077;
        public static final int file_chooser_return_image=0x7f060075;
        public static final int file_chooser_return_music=0x7f060074;
        public static final int file_chooser_return_parent=0x7f060073;
        public static final int file_chooser_return_video=0x7f060076;
        public static final int file_chooser_sdcard_cannt_use=0x7f06007b;
        public static final int file_chooser_selectall=0x7f060081;
        public static final int file_chooser_title=0x7f06006f;
        public static final int file_chooser_unselectall=0x7f060082;
        public static final int file_chooser_upload=0x7f060083;
        public static final int file_not_exist=0x7f0600b8;
        public static final int folder_name_document=0x7f06001f;
        public static final int folder_name_file=0x7f060020;
        public static final int folder_name_is_empty=0x7f0600c5;
        public static final int folder_name_music=0x7f06001e;
        public static final int folder_name_picture=0x7f06001c;
        public static final int folder_name_recycle=0x7f060021;
        public static final int folder_name_video=0x7f06001d;
        public static final int folder_short_name_document=0x7f060025;
        public static final int folder_short_name_file=0x7f060026;
        public static final int folder_short_name_music=0x7f060024;
        public static final int folder_short_name_picture=0x7f060022;
        public static final int folder_short_name_video=0x7f060023;
        public static final int gallery_camera_bucket_name=0x7f0600d2;
        public static final int gallery_camera_media_bucket_name=0x7f0600d4;
        public static final int gallery_camera_videos_bucket_name=0x7f0600d3;
        public static final int gallery_label=0x7f0600d1;
        public static final int gallery_picker_label=0x7f0600d0;
        public static final int home_title_cn=0x7f060002;
        public static final int image_gallery_NoImageView_text=0x7f0600df;
        public static final int image_gallery_selectall=0x7f0600e4;
        public static final int image_gallery_unselectall=0x7f0600e5;
        public static final int image_gallery_upload=0x7f0600e6;
        public static final int input_new_folder_name=0x7f0600c4;
        public static final int insert_sd_card=0x7f0600fd;
        public static final int iphone_photo_folder_name=0x7f0600ca;
        public static final int list_summary_empty=0x7f060061;
        public static final int list_summary_item_count_format=0x7f060060;
        public static final int load_list_error_prompt=0x7f060064;
        public static final int loading_list_prompt=0x7f060063;
        public static final int login_message_account_error=0x7f06000f;
        public static final int login_message_account_not_active=0x7f060010;
        public static final int login_message_lower_app_version=0x7f060013;
        public static final int login_message_network_error=0x7f06000d;
        public static final int login_message_service_error=0x7f06000e;
        public static final int login_message_unknown_error=0x7f060011;
        public static final int login_message_version_not_match=0x7f060012;
        public static final int login_password=0x7f06001a;
        public static final int login_prompt_initing_data=0x7f060016;
        public static final int login_prompt_input_password=0x7f06001b;
        public static final int login_prompt_loginning_now=0x7f060017;
        public static final int login_prompt_password_not_allowed_empty=0x7f060015;
        public static final int login_prompt_username_not_allowed_empty=0x7f060014;
        public static final int login_title_error=0x7f06000a;
        public static final int login_title_network_error=0x7f06000c;
        public static final int login_title_unknown_error=0x7f06000b;
        public static final int login_username=0x7f060018;
        public static final int login_username_inpu_prompt=0x7f060019;
        public static final int mainview_space_used_info=0x7f0600f8;
        public static final int max_length_reached=0x7f0600fc;
        public static final int menu_about=0x7f0600e7;
        public static final int menu_br_brightness=0x7f0600ee;
        public static final int menu_br_fontsize=0x7f0600ef;
        public static final int menu_br_turnpage=0x7f0600ed;
        public static final int menu_clear_cache=0x7f0600ec;
        public static final int menu_feedback=0x7f0600eb;
        public static final int menu_list_delete_both_file=0x7f060066;
        public static final int menu_list_delete_both_picture=0x7f060069;
        public static final int menu_list_delete_downloaded=0x7f060065;
        public static final int menu_list_delete_folder=0x7f06006a;
        public static final int menu_list_download_file=0x7f060067;
        public static final int menu_list_redownload_file=0x7f060068;
        public static final int menu_logout=0x7f0600e8;
        public static final int menu_quit=0x7f0600e9;
        public static final int menu_teach=0x7f0600ea;
        public static final int min_available=0x7f0600fe;
        public static final int mkdir_failed=0x7f0600c0;
        public static final int mkdir_input_folder_name=0x7f0600c1;
        public static final int no_storage=0x7f0600d6;
        public static final int normal_error_retry_later=0x7f0600c9;
        public static final int normal_unknown_error=0x7f0600cb;
        public static final int not_enough_space=0x7f0600d7;
        public static final int not_need_uplive=0x7f06009b;
        public static final int pause=0x7f06010e;
        public static final int photos_gallery_title=0x7f0600e0;
        public static final int pick_photos_gallery_title=0x7f0600e1;
        public static final int pick_videos_gallery_title=0x7f0600e3;
        public static final int play=0x7f06010a;
        public static final int pref_gallery_sort_dialogtitle=0x7f0600de;
        public static final int pref_gallery_sort_summary=0x7f0600dd;
        public static final int pref_gallery_sort_title=0x7f0600dc;
        public static final int preparing_sd=0x7f0600d8;
        public static final int product_uplive=0x7f060096;
        public static final int prompt_first_page=0x7f060054;
        public static final int prompt_last_page=0x7f060053;
        public static final int prompt_loading_now=0x7f060009;
        public static final int prompt_when_show=0x7f060055;
        public static final int pull_to_refresh_pull_label=0x7f060119;
        public static final int pull_to_refresh_refreshing_label=0x7f06011b;
        public static final int pull_to_refresh_release_label=0x7f06011a;
        public static final int pull_to_refresh_tap_label=0x7f06011c;
        public static final int record=0x7f06010c;
        public static final int record_again=0x7f06010b;
        public static final int record_loading_data=0x7f060087;
        public static final int record_popup_dialog_menu_title=0x7f060088;
        public static final int register_failed_msg=0x7f0600a7;
        public static final int register_failed_title=0x7f0600a6;
        public static final int register_info_cannt_empty=0x7f0600a8;
        public static final int register_input_eligible_number=0x7f0600a9;
        public static final int register_password=0x7f0600b3;
        public static final int register_password_not_eligible=0x7f0600aa;
        public static final int register_password_not_same=0x7f0600ab;
        public static final int register_phonenumber=0x7f0600b1;
        public static final int register_prompt_input_password=0x7f0600b4;
        public static final int register_prompt_input_phonenumber=0x7f0600b2;
        public static final int register_prompt_input_repassword=0x7f0600b6;
        public static final int register_prompt_waiting_verifysms=0x7f0600b0;
        public static final int register_register_link_text=0x7f0600ae;
        public static final int register_registering=0x7f0600b7;
        public static final int register_repassword=0x7f0600b5;
        public static final int register_resend_verify_sms=0x7f0600ac;
        public static final int register_resend_verify_sms_2=0x7f0600ad;
        public static final int register_user_info_submitted=0x7f0600af;
        public static final int resend_verify_sms_failed_content=0x7f0600bb;
        public static final int resend_verify_sms_finish=0x7f0600b9;
        public static final int resend_verify_sms_finish_content=0x7f0600ba;
        public static final int sec_available=0x7f0600ff;
        public static final int sendto_tpan=0x7f060003;
        public static final int setting_about=0x7f0600f0;
        public static final int setting_activities=0x7f0600f7;
        public static final int setting_auto_check_newimage=0x7f0600fa;
        public static final int setting_checkupdate=0x7f0600f5;
        public static final int setting_clear_cache=0x7f0600f4;
        public static final int setting_exit=0x7f0600f6;
        public static final int setting_feedback=0x7f0600f3;
        public static final int setting_help=0x7f0600f2;
        public static final int setting_logout=0x7f0600f1;
        public static final int setting_space_used_percent=0x7f0600f9;
        public static final int show_uplive_to_more_dlg=0x7f060099;
        public static final int special_file_not_found=0x7f0600be;
        public static final int startup_voice_recoding_failed=0x7f0600bd;
        public static final int stop=0x7f06010d;
        public static final int storage_is_full=0x7f0600fb;
        public static final int tab_download=0x7f060007;
        public static final int tab_home=0x7f060005;
        public static final int tab_more=0x7f060008;
        public static final int tab_upload=0x7f060006;
        public static final int tell_user_must_upload_app=0x7f060098;
        public static final int timer_format=0x7f060117;
        public static final int tip_start_record=0x7f06010f;
        public static final int tip_stop_record=0x7f060110;
        public static final int uplive_error_and_cannt_continue=0x7f06009f;
        public static final int uplive_now=0x7f06009a;
        public static final int upload=0x7f060109;
        public static final int upload_comic_text=0x7f060093;
        public static final int upload_failed_not_exists_file=0x7f0600c6;
        public static final int upload_record_clear_upload_data_record=0x7f060090;
        public static final int upload_record_no_data=0x7f06008f;
        public static final int upload_record_title=0x7f06008e;
        public static final int upload_record_upload_just_now=0x7f060092;
        public static final int upload_record_uploading_now=0x7f060091;
        public static final int video_camera_label=0x7f0600cf;
        public static final int videos_gallery_title=0x7f0600e2;
        public static final int wait=0x7f0600d5;
    }
    public static final class style {
        public static final int CustomCheckBox=0x7f080001;
        public static final int CustomTabWidgetTextColor=0x7f080003;
        public static final int PopupMenuAnimation=0x7f080004;
        public static final int SettingCheckBox=0x7f080002;
        public static final int br_topbar_inout_style=0x7f080005;
        public static final int progressBarStyleSmall=0x7f080000;
    }
    public static final class styleable {
        /** 
         *自定义gallery图片样式
         
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #Gallery_Stytle_android_galleryItemBackground android:galleryItemBackground}</code></td><td></td></tr>
     * </table>
     * @see #Gallery_Stytle_android_galleryItemBackground
         */
        public static final int[] Gallery_Stytle = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #Gallery_Stytle} array.
          @attr android:galleryItemBackground
        */
        public static final int Gallery_Stytle_android_galleryItemBackground = 0;
        /** 自定义进度条 
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #ProgressBar_android_max android:max}</code></td><td></td></tr>
     * <tr><td><code>{@link #ProgressBar_android_maxHeight android:maxHeight}</code></td><td></td></tr>
     * <tr><td><code>{@link #ProgressBar_android_maxWidth android:maxWidth}</code></td><td></td></tr>
     * <tr><td><code>{@link #ProgressBar_android_minHeight android:minHeight}</code></td><td></td></tr>
     * <tr><td><code>{@link #ProgressBar_android_minWidth android:minWidth}</code></td><td></td></tr>
     * <tr><td><code>{@link #ProgressBar_android_progress android:progress}</code></td><td></td></tr>
     * <tr><td><code>{@link #ProgressBar_android_progressDrawable android:progressDrawable}</code></td><td></td></tr>
     * <tr><td><code>{@link #ProgressBar_android_secondaryProgress android:secondaryProgress}</code></td><td></td></tr>
     * </table>
     * @see #ProgressBar_android_max
     * @see #ProgressBar_android_maxHeight
     * @see #ProgressBar_android_maxWidth
     * @see #ProgressBar_android_minHeight
     * @see #ProgressBar_android_minWidth
     * @see #ProgressBar_android_progress
     * @see #ProgressBar_android_progressDrawable
     * @see #ProgressBar_android_secondaryProgress
         */
        public static final int[] ProgressBar = {
            0x0101011f, 0x01010120, 0x01010136, 0x01010137,
            0x01010138, 0x0101013c, 0x0101013f, 0x01010140
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#max}
          attribute's value can be found in the {@link #ProgressBar} array.
          @attr android:max
        */
        public static final int ProgressBar_android_max = 2;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#maxHeight}
          attribute's value can be found in the {@link #ProgressBar} array.
          @attr android:maxHeight
        */
        public static final int ProgressBar_android_maxHeight = 1;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#maxWidth}
          attribute's value can be found in the {@link #ProgressBar} array.
          @attr android:maxWidth
        */
        public static final int ProgressBar_android_maxWidth = 0;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#minHeight}
          attribute's value can be found in the {@link #ProgressBar} array.
          @attr android:minHeight
        */
        public static final int ProgressBar_android_minHeight = 7;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#minWidth}
          attribute's value can be found in the {@link #ProgressBar} array.
          @attr android:minWidth
        */
        public static final int ProgressBar_android_minWidth = 6;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#progress}
          attribute's value can be found in the {@link #ProgressBar} array.
          @attr android:progress
        */
        public static final int ProgressBar_android_progress = 3;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#progressDrawable}
          attribute's value can be found in the {@link #ProgressBar} array.
          @attr android:progressDrawable
        */
        public static final int ProgressBar_android_progressDrawable = 5;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#secondaryProgress}
          attribute's value can be found in the {@link #ProgressBar} array.
          @attr android:secondaryProgress
        */
        public static final int ProgressBar_android_secondaryProgress = 4;
        /**
         *自定义SeekBar
         
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #SeekBar_android_thumb android:thumb}</code></td><td></td></tr>
     * <tr><td><code>{@link #SeekBar_android_thumbOffset android:thumbOffset}</code></td><td></td></tr>
     * </table>
     * @see #SeekBar_android_thumb
     * @see #SeekBar_android_thumbOffset
         */
        public static final int[] SeekBar = {
            0x01010142, 0x01010143
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#thumb}
          attribute's value can be found in the {@link #SeekBar} array.
          @attr android:thumb
        */
        public static final int SeekBar_android_thumb = 0;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#thumbOffset}
          attribute's value can be found in the {@link #SeekBar} array.
          @attr android:thumbOffset
        */
        public static final int SeekBar_android_thumbOffset = 1;
        /** 
         *自定义disable alpha属性
         
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #Theme_android_disabledAlpha android:disabledAlpha}</code></td><td></td></tr>
     * </table>
     * @see #Theme_android_disabledAlpha
         */
        public static final int[] Theme = {
            0x01010033
        };
        /**
          自定义disable alpha属性
    <p>This symbol is the offset where the {@link android.R.attr#disabledAlpha}
          attribute's value can be found in the {@link #Theme} array.
          @attr android:disabledAlpha
        */
        public static final int Theme_android_disabledAlpha = 0;
    };
}
