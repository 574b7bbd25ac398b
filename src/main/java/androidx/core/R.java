package androidx.core;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130903079;
        public static final int font = 2130903155;
        public static final int fontProviderAuthority = 2130903157;
        public static final int fontProviderCerts = 2130903158;
        public static final int fontProviderFetchStrategy = 2130903159;
        public static final int fontProviderFetchTimeout = 2130903160;
        public static final int fontProviderPackage = 2130903161;
        public static final int fontProviderQuery = 2130903162;
        public static final int fontStyle = 2130903163;
        public static final int fontVariationSettings = 2130903164;
        public static final int fontWeight = 2130903165;
        public static final int ttcIndex = 2130903299;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034175;
        public static final int notification_icon_bg_color = 2131034176;
        public static final int ripple_material_light = 2131034192;
        public static final int secondary_text_default_material_light = 2131034194;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099723;
        public static final int compat_button_inset_vertical_material = 2131099724;
        public static final int compat_button_padding_horizontal_material = 2131099725;
        public static final int compat_button_padding_vertical_material = 2131099726;
        public static final int compat_control_corner_material = 2131099727;
        public static final int compat_notification_large_icon_max_height = 2131099728;
        public static final int compat_notification_large_icon_max_width = 2131099729;
        public static final int notification_action_icon_size = 2131099740;
        public static final int notification_action_text_size = 2131099741;
        public static final int notification_big_circle_margin = 2131099742;
        public static final int notification_content_margin_start = 2131099743;
        public static final int notification_large_icon_height = 2131099744;
        public static final int notification_large_icon_width = 2131099745;
        public static final int notification_main_column_padding_top = 2131099746;
        public static final int notification_media_narrow_margin = 2131099747;
        public static final int notification_right_icon_size = 2131099748;
        public static final int notification_right_side_padding_top = 2131099749;
        public static final int notification_small_icon_background_padding = 2131099750;
        public static final int notification_small_icon_size_as_large = 2131099751;
        public static final int notification_subtext_size = 2131099752;
        public static final int notification_top_pad = 2131099753;
        public static final int notification_top_pad_large_text = 2131099754;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165274;
        public static final int notification_bg = 2131165275;
        public static final int notification_bg_low = 2131165276;
        public static final int notification_bg_low_normal = 2131165277;
        public static final int notification_bg_low_pressed = 2131165278;
        public static final int notification_bg_normal = 2131165279;
        public static final int notification_bg_normal_pressed = 2131165280;
        public static final int notification_icon_background = 2131165281;
        public static final int notification_template_icon_bg = 2131165282;
        public static final int notification_template_icon_low_bg = 2131165283;
        public static final int notification_tile_bg = 2131165284;
        public static final int notify_panel_notification_icon_bg = 2131165285;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230752;
        public static final int blocking = 2131230755;
        public static final int chronometer = 2131230766;
        public static final int forever = 2131230791;
        public static final int icon = 2131230800;
        public static final int icon_group = 2131230801;
        public static final int info = 2131230806;
        public static final int italic = 2131230807;
        public static final int line1 = 2131230811;
        public static final int line3 = 2131230812;
        public static final int normal = 2131230830;
        public static final int notification_background = 2131230831;
        public static final int notification_main_column = 2131230832;
        public static final int notification_main_column_container = 2131230833;
        public static final int right_icon = 2131230849;
        public static final int right_side = 2131230850;
        public static final int tag_transition_group = 2131230890;
        public static final int tag_unhandled_key_event_manager = 2131230891;
        public static final int tag_unhandled_key_listeners = 2131230892;
        public static final int text = 2131230893;
        public static final int text2 = 2131230894;
        public static final int time = 2131230898;
        public static final int title = 2131230900;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296261;

        private integer() {
        }
    }

    public static final class layout {

        public static final int notification_action = 2131361826;
        public static final int notification_action_tombstone = 2131361827;
        public static final int notification_template_custom_big = 2131361834;
        public static final int notification_template_icon_group = 2131361835;
        public static final int notification_template_part_chronometer = 2131361839;
        public static final int notification_template_part_time = 2131361840;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624112;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689710;
        public static final int TextAppearance_Compat_Notification_Info = 2131689711;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689713;
        public static final int TextAppearance_Compat_Notification_Time = 2131689716;
        public static final int TextAppearance_Compat_Notification_Title = 2131689718;
        public static final int Widget_Compat_NotificationActionContainer = 2131689823;
        public static final int Widget_Compat_NotificationActionText = 2131689824;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] ColorStateListItem = new int[]{android.R.attr.color, android.R.attr.alpha, attr.alpha};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = new int[]{android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, attr.font, attr.fontStyle, attr.fontVariationSettings, attr.fontWeight, attr.ttcIndex};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = new int[]{attr.fontProviderAuthority, attr.fontProviderCerts, attr.fontProviderFetchStrategy, attr.fontProviderFetchTimeout, attr.fontProviderPackage, attr.fontProviderQuery};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = new int[]{android.R.attr.color, android.R.attr.offset};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] GradientColor = new int[]{android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};

        private styleable() {
        }
    }
}
