package org.nornevan.audiobook;

public final class R {
    public static final class color {
        public static final int black = 2130771968;
    }

    public static final class drawable {
        public static final int logo = 2130837504;
    }

    public static final class id {
        public static final int player_surface_frame = 2130903040;
        public static final int remote_player_surface = 2130903041;
        public static final int remote_player_surface_frame = 2130903042;
        public static final int remote_subtitles_surface = 2130903043;
        public static final int subtitles_surface_stub = 2130903044;
        public static final int surface_stub = 2130903045;
        public static final int surface_subtitles = 2130903046;
        public static final int surface_video = 2130903047;
        public static final int texture_stub = 2130903048;
        public static final int texture_video = 2130903049;
        public static final int widget_bookmark = 2130903050;
        public static final int widget_faster = 2130903051;
        public static final int widget_forward = 2130903052;
        public static final int widget_next = 2130903053;
        public static final int widget_part = 2130903054;
        public static final int widget_previous = 2130903055;
        public static final int widget_progress = 2130903056;
        public static final int widget_rewind = 2130903057;
        public static final int widget_sleep = 2130903058;
        public static final int widget_slower = 2130903059;
        public static final int widget_speed = 2130903060;
        public static final int widget_stop = 2130903061;
        public static final int widget_time = 2130903062;
        public static final int widget_title = 2130903063;
        public static final int widget_toggle = 2130903064;
    }

    public static final class layout {
        public static final int audio_widget = 2130968576;
        public static final int player_remote = 2130968577;
        public static final int surface_view = 2130968578;
        public static final int texture_view = 2130968579;
        public static final int vlc_video_layout = 2130968580;
    }

    public static final class string {
        public static final int build_libvlc_revision = 2131034112;
        public static final int build_vlc_revision = 2131034113;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
    }

    public static final class xml {
        public static final int audio_widget = 2131165184;
    }
}
