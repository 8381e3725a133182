package com.example.facevideoapp;

/**
 * 应用资源类（自动生成）
 * 包含应用中使用的资源ID，如字符串、颜色、图片等
 */
public final class R {
    private R() {}

    /**
     * 字符串资源类
     */
    public static final class string {
        /** 应用名称 */
        public static int app_name = 0x7f0c0002;
        
        /** 界面标题 */
        public static int title = 0x7f0c00a4;
        
        /** 文件选择相关 */
        public static int select_video = 0x7f0c0099;
        public static int select_image = 0x7f0c0098;
        public static int browse = 0x7f0c0003;
        
        /** 水印相关 */
        public static int watermark_type = 0x7f0c00aa;
        public static int watermark_cn = 0x7f0c00a8;
        public static int watermark_en = 0x7f0c00a9;
        
        /** 按钮文本 */
        public static int add_watermark = 0x7f0c0000;
        public static int enhance_face = 0x7f0c0014;
        public static int start_merge = 0x7f0c009b;
        public static int stop_merge = 0x7f0c009d;
        public static int clear_form = 0x7f0c000b;
        public static int download_video = 0x7f0c0012;
        public static int clear_log = 0x7f0c000c;
        
        /** 状态文本 */
        public static int video_file = 0x7f0c00a7;
        public static int face_image = 0x7f0c004f;
        public static int parameters = 0x7f0c008f;
        public static int ready = 0x7f0c0097;
        public static int processing = 0x7f0c0094;
        public static int completed = 0x7f0c000f;
        public static int failed = 0x7f0c0050;
        public static int stopped = 0x7f0c009e;
        public static int success_merge = 0x7f0c00a0;
        public static int success_download = 0x7f0c009f;
        
        /** 错误信息 */
        public static int error_network = 0x7f0c0016;
        public static int error_permission = 0x7f0c0019;
        public static int error_file_not_found = 0x7f0c0015;
        public static int error_no_video = 0x7f0c0018;
        public static int error_no_image = 0x7f0c0017;
        
        /** 权限相关 */
        public static int permission_grant = 0x7f0c0091;
        public static int permission_deny = 0x7f0c0090;
        public static int permission_storage_title = 0x7f0c0093;
        public static int permission_storage_message = 0x7f0c0092;

        private string() {}
    }

    /**
     * 颜色资源类
     */
    public static final class color {
        /** 基础颜色 */
        public static int black = 0x7f030002;
        public static int white = 0x7f030019;
        
        /** 主题颜色 */
        public static int purple_200 = 0x7f030011;
        public static int purple_500 = 0x7f030012;
        public static int purple_700 = 0x7f030013;
        public static int teal_200 = 0x7f030015;
        public static int teal_700 = 0x7f030016;

        private color() {}
    }

    /**
     * 样式资源类
     */
    public static final class style {
        /** 应用主题 */
        public static int Theme_FaceVideoApp = 0x7f0d002d;
        public static int Theme_MyApplication = 0x7f0d002e;

        private style() {}
    }

    /**
     * 图标资源类
     */
    public static final class mipmap {
        /** 应用图标 */
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {}
    }

    /**
     * Drawable资源类
     */
    public static final class drawable {
        /** 背景和前景 */
        public static int ic_launcher_background = 0x7f050056;
        public static int ic_launcher_foreground = 0x7f050057;

        private drawable() {}
    }

    /**
     * XML资源类
     */
    public static final class xml {
        /** 备份、数据提取和网络安全配置 */
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;

        private xml() {}
    }
}
