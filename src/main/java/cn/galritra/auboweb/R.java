package cn.galritra.auboweb;

/**
 * 资源索引
 */
public final class R {

    private R() {
    }

    public static final class id {

        private id() {
        }

        public static int auboweb_webview_id = 0x7f080060;
        public static int mainframe_error_container_id = 0x7f080168;
        public static int mainframe_error_viewsub_id = 0x7f080169;
        public static int web_parent_layout_id = 0x7f0802e7;
    }

    public static final class layout {

        private layout() {
        }

        public static int auboweb_error_page = 0x7f0b0037;
    }

    public static final class string {

        private string() {
        }

        public static int auboweb_camera = 0x7f100035;
        public static int auboweb_cancel = 0x7f100036;
        public static int auboweb_click_open = 0x7f100037;
        public static int auboweb_coming_soon_download = 0x7f100038;
        public static int auboweb_continue = 0x7f100039;
        public static int auboweb_current_downloaded_length = 0x7f10003a;
        public static int auboweb_current_downloading_progress = 0x7f10003b;
        public static int auboweb_default_page_error = 0x7f10003c;
        public static int auboweb_download = 0x7f10003d;
        public static int auboweb_download_fail = 0x7f10003e;
        public static int auboweb_download_task_has_been_exist = 0x7f10003f;
        public static int auboweb_file_chooser = 0x7f100040;
        public static int auboweb_file_download = 0x7f100041;
        public static int auboweb_honeycomblow = 0x7f100042;
        public static int auboweb_leave = 0x7f100043;
        public static int auboweb_leave_app_and_go_other_page = 0x7f100044;
        public static int auboweb_loading = 0x7f100045;
        public static int auboweb_max_file_length_limit = 0x7f100046;
        public static int auboweb_message_show_continue = 0x7f100047;
        public static int auboweb_message_show_ssl_error = 0x7f100048;
        public static int auboweb_message_show_ssl_expired = 0x7f100049;
        public static int auboweb_message_show_ssl_hostname_mismatch = 0x7f10004a;
        public static int auboweb_message_show_ssl_not_yet_valid = 0x7f10004b;
        public static int auboweb_message_show_ssl_untrusted = 0x7f10004c;
        public static int auboweb_tips = 0x7f10004d;
        public static int auboweb_title_ssl_error = 0x7f10004e;
        public static int auboweb_trickter = 0x7f10004f;
    }

    public static final class color {

        private color() {
        }

        public static int black = 0x7f050028;
        public static int select_color = 0x7f050318;
        public static int white = 0x7f050330;
    }

    public static final class style {

        private style() {
        }

        public static int actionActivity = 0x7f110499;
    }

    public static final class xml {

        private xml() {
        }

        public static int web_files_public = 0x7f130004;
    }
}
