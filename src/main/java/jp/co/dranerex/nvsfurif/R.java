package jp.co.dranerex.nvsfurif;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int about_base=0x7f020000;
        public static final int common_bt_cancel=0x7f020001;
        public static final int common_bt_cancel_press=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int license=0x7f020004;
        public static final int license_press=0x7f020005;
    }
    public static final class id {
        public static final int left_text=0x7f060001;
        public static final int right_text=0x7f060002;
        public static final int screen=0x7f060000;
    }
    public static final class layout {
        public static final int custom_title_1=0x7f030000;
    }
    public static final class raw {
        public static final int archive=0x7f040000;
        public static final int license=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int custom_title_left=0x7f050013;
        public static final int custom_title_right=0x7f050014;
        public static final int labal_twitter_account=0x7f05001b;
        public static final int labal_twitter_account_none=0x7f05001c;
        public static final int label_are_you_sure=0x7f050017;
        public static final int label_body=0x7f050005;
        public static final int label_cancel=0x7f050003;
        public static final int label_edit=0x7f050006;
        public static final int label_exit=0x7f05000b;
        public static final int label_load_failed=0x7f050008;
        public static final int label_load_photo=0x7f050007;
        public static final int label_market=0x7f050015;
        public static final int label_network_connecting=0x7f05000f;
        public static final int label_network_error=0x7f050012;
        public static final int label_network_finish=0x7f050011;
        public static final int label_network_waiting=0x7f050010;
        public static final int label_not_found_error=0x7f05000a;
        public static final int label_ok=0x7f050002;
        public static final int label_save=0x7f05000c;
        public static final int label_save2=0x7f05000d;
        public static final int label_save_failed=0x7f05000e;
        public static final int label_save_photo=0x7f050009;
        public static final int label_storage_free=0x7f050016;
        public static final int label_subject=0x7f050004;
        public static final int label_twitter_cancel=0x7f05001a;
        public static final int label_twitter_login=0x7f050018;
        public static final int label_twitter_post=0x7f050019;
        public static final int label_web_alert=0x7f050001;
    }
}
