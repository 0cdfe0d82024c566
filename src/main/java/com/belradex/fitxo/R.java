package com.belradex.fitxo;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int android_wear_capabilities = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int cuenta_logo_fitxo = 0x7f08006a;
        public static int cuenta_logo_google = 0x7f08006b;
        public static int fondo_nieve = 0x7f0800bd;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_monochrome = 0x7f0e0003;
    }

    public static final class raw {
        private raw() {}
        public static int meditar_campana = 0x7f100001;
        public static int meditar_campanita = 0x7f100002;
        public static int meditar_pajaros = 0x7f100003;
        public static int meditar_selva = 0x7f100004;
        public static int relax_lluvia = 0x7f100005;
        public static int relax_mar = 0x7f100006;
        public static int relax_marron = 0x7f100007;
        public static int relax_viento = 0x7f100008;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 0x7f110075;
        public static int google_api_key = 0x7f110076;
        public static int google_app_id = 0x7f110077;
        public static int google_crash_reporting_api_key = 0x7f110078;
        public static int google_storage_bucket = 0x7f110079;
        public static int project_id = 0x7f1100be;
    }

    public static final class style {
        private style() {}
        public static int Tema_FitXO = 0x7f1200e1;
    }

    public static final class xml {
        private xml() {}
        public static int fitxo_archivos = 0x7f140000;
    }
}
