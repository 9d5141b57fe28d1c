package digital.ventral.ips;

public final class R {
    private R() {}
    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0500c1;
        public static int purple_500 = 0x7f0500c2;
        public static int purple_700 = 0x7f0500c3;
        public static int teal_200 = 0x7f0500d1;
        public static int teal_700 = 0x7f0500d2;
        public static int white = 0x7f0500d9;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;
        public static int ic_launcher_monochrome = 0x7f070074;
        public static int ic_shortcut_share_clipboard_foreground = 0x7f070079;
        public static int ic_shortcut_share_clipboard_monochrome = 0x7f07007a;
        public static int ic_shortcut_share_file_foreground = 0x7f07007b;
        public static int ic_shortcut_share_file_monochrome = 0x7f07007c;

        private drawable() {
        }
    }

    public static final class id {

        public static int settings = 0x7f080157;

        private id() {
        }
    }

    public static final class layout {
        public static int settings_activity = 0x7f0b0074;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        public static int ic_shortcut_share_clipboard = 0x7f0c0002;
        public static int ic_shortcut_share_file = 0x7f0c0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int main_activity_title = 0x7f0e0074;
        public static int main_button_share_clipboard_description = 0x7f0e0075;
        public static int main_button_share_clipboard_title = 0x7f0e0076;
        public static int main_button_share_files_description = 0x7f0e0077;
        public static int main_button_share_files_title = 0x7f0e0078;
        public static int main_text_1 = 0x7f0e0079;
        public static int main_text_2 = 0x7f0e007a;
        public static int main_text_3 = 0x7f0e007b;
        public static int main_topbar_settings = 0x7f0e007c;
        public static int main_topbar_title = 0x7f0e007d;
        public static int message_clipboard_empty = 0x7f0e0092;
        public static int message_clipboard_error = 0x7f0e0093;
        public static int message_files_none = 0x7f0e0094;
        public static int message_key_generation_failed = 0x7f0e0095;
        public static int message_notification_required = 0x7f0e0096;
        public static int message_password_invalid = 0x7f0e0097;
        public static int message_port_invalid = 0x7f0e0098;
        public static int message_set_password_first = 0x7f0e0099;
        public static int message_share_text_copy_success = 0x7f0e009a;
        public static int notifications_channel_description = 0x7f0e00c1;
        public static int notifications_channel_name = 0x7f0e00c2;
        public static int notifications_server_action_stop = 0x7f0e00c3;
        public static int notifications_server_description_file = 0x7f0e00c4;
        public static int notifications_server_description_mixed = 0x7f0e00c5;
        public static int notifications_server_description_ready = 0x7f0e00c6;
        public static int notifications_server_description_text = 0x7f0e00c7;
        public static int notifications_server_description_texts = 0x7f0e00c8;
        public static int notifications_server_description_unknown = 0x7f0e00c9;
        public static int notifications_server_title = 0x7f0e00ca;
        public static int notifications_share_file_action_download = 0x7f0e00cb;
        public static int notifications_share_file_action_share = 0x7f0e00cc;
        public static int notifications_share_file_size_unknown = 0x7f0e00cd;
        public static int notifications_share_file_title = 0x7f0e00ce;
        public static int notifications_share_files_action_download = 0x7f0e00cf;
        public static int notifications_share_files_action_share = 0x7f0e00d0;
        public static int notifications_share_files_description = 0x7f0e00d1;
        public static int notifications_share_files_download = 0x7f0e00d2;
        public static int notifications_share_files_download_complete = 0x7f0e00d3;
        public static int notifications_share_files_download_complete_description = 0x7f0e00d4;
        public static int notifications_share_files_download_complete_description_multiple = 0x7f0e00d5;
        public static int notifications_share_files_download_fail = 0x7f0e00d6;
        public static int notifications_share_files_download_fail_description = 0x7f0e00d7;
        public static int notifications_share_files_download_fail_description_partial = 0x7f0e00d8;
        public static int notifications_share_files_download_fail_share = 0x7f0e00d9;
        public static int notifications_share_files_download_share = 0x7f0e00da;
        public static int notifications_share_files_download_share_choose = 0x7f0e00db;
        public static int notifications_share_files_download_share_choose_description = 0x7f0e00dc;
        public static int notifications_share_files_download_share_choose_multiple = 0x7f0e00dd;
        public static int notifications_share_files_download_share_choose_title = 0x7f0e00de;
        public static int notifications_share_files_download_share_choose_title_multiple = 0x7f0e00df;
        public static int notifications_share_files_title = 0x7f0e00e0;
        public static int notifications_share_interrupted = 0x7f0e00e1;
        public static int notifications_share_remote_shutdown = 0x7f0e00e2;
        public static int notifications_share_text_action_copy = 0x7f0e00e3;
        public static int notifications_share_text_action_share = 0x7f0e00e4;
        public static int notifications_share_text_action_share_choose = 0x7f0e00e5;
        public static int notifications_share_text_action_share_clip = 0x7f0e00e6;
        public static int notifications_share_text_title = 0x7f0e00e7;
        public static int settings_activity_title = 0x7f0e00f4;
        public static int settings_category_security = 0x7f0e00f5;
        public static int settings_category_server = 0x7f0e00f6;
        public static int settings_encryption_summary = 0x7f0e00f7;
        public static int settings_encryption_toggle = 0x7f0e00f8;
        public static int settings_password = 0x7f0e00f9;
        public static int settings_password_description = 0x7f0e00fa;
        public static int settings_password_not_set = 0x7f0e00fb;
        public static int settings_password_set = 0x7f0e00fc;
        public static int settings_password_title = 0x7f0e00fd;
        public static int settings_port = 0x7f0e00fe;
        public static int settings_port_description = 0x7f0e00ff;
        public static int settings_port_title = 0x7f0e0100;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_InterProfileSharing = 0x7f0f01c4;

        private style() {
        }
    }

    public static final class xml {


        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
        public static int root_preferences = 0x7f110003;
        public static int shortcuts = 0x7f110004;

        private xml() {
        }
    }
}
