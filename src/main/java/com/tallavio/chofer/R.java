package com.tallavio.chofer;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int alerta = 0x7f05001b;

        public static int alerta_fondo = 0x7f05001c;

        public static int aviso_fondo = 0x7f05001f;

        public static int borde = 0x7f050024;

        public static int fondo = 0x7f05006a;

        public static int fondo_lista = 0x7f05006b;

        public static int gris = 0x7f05006e;

        public static int marca = 0x7f050224;

        public static int texto = 0x7f050316;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int caja_nota = 0x7f070081;

        public static int chip_alerta = 0x7f070082;

        public static int ic_chat = 0x7f0700a4;

        public static int ic_launcher = 0x7f0700a8;

        public static int ic_llamar = 0x7f0700a9;

        public static int ic_lugar = 0x7f0700aa;

        public static int ic_notif = 0x7f0700b2;

        public static int logo_barra = 0x7f0700b5;
    }

    public static final class id {
        private id() {
        }

        public static int accionFranja = 0x7f080030;

        public static int actualizado = 0x7f080044;

        public static int actualizarBloqueo = 0x7f080045;

        public static int actualizarVersion = 0x7f080046;

        public static int arreglar = 0x7f080051;

        public static int atrasada = 0x7f080054;

        public static int barra = 0x7f080059;

        public static int bloqueoVersion = 0x7f08005f;

        public static int cajaKm = 0x7f080063;

        public static int cajaLitros = 0x7f080064;

        public static int cerrarVersion = 0x7f08006b;

        public static int clave = 0x7f080072;

        public static int cliente = 0x7f080074;

        public static int contactar = 0x7f08007b;

        public static int contacto = 0x7f08007c;

        public static int cuando = 0x7f080085;

        public static int detalle = 0x7f080095;

        public static int direccion = 0x7f080098;

        public static int documento = 0x7f08009e;

        public static int eDireccion = 0x7f0800a6;

        public static int eDocumento = 0x7f0800a7;

        public static int entrar = 0x7f0800b4;

        public static int error = 0x7f0800b5;

        public static int estado = 0x7f0800b7;

        public static int ficha = 0x7f0800bc;

        public static int franja = 0x7f0800cb;

        public static int franjaVersion = 0x7f0800cc;

        public static int guardar = 0x7f0800d5;

        public static int hecho = 0x7f0800d7;

        public static int hora = 0x7f0800dd;

        public static int km = 0x7f0800ee;

        public static int lista = 0x7f0800fa;

        public static int litros = 0x7f0800fb;

        public static int llamar = 0x7f0800fc;

        public static int lleno = 0x7f0800fd;

        public static int logoBarra = 0x7f0800fe;

        public static int lugar = 0x7f0800ff;

        public static int m_actualizar = 0x7f080101;

        public static int m_buscar_version = 0x7f080102;

        public static int m_gasolina = 0x7f080103;

        public static int m_puesta = 0x7f080104;

        public static int m_salir = 0x7f080105;

        public static int m_version = 0x7f080106;

        public static int mapa = 0x7f080107;

        public static int mensaje = 0x7f080120;

        public static int mensajeBloqueo = 0x7f080121;

        public static int mensajeEntrar = 0x7f080122;

        public static int noSePudo = 0x7f08014e;

        public static int nombreBarra = 0x7f08014f;

        public static int nota = 0x7f080152;

        public static int notasBloqueo = 0x7f080153;

        public static int pAvisos = 0x7f080169;

        public static int pBateria = 0x7f08016a;

        public static int pSiempre = 0x7f08016b;

        public static int pUbicacion = 0x7f08016c;

        public static int panelEntrar = 0x7f08016e;

        public static int panelTurno = 0x7f08016f;

        public static int refrescar = 0x7f080184;

        public static int resultado = 0x7f080186;

        public static int resultadoTexto = 0x7f080187;

        public static int telefono = 0x7f0801d4;

        public static int textoVersion = 0x7f0801e5;

        public static int tipo = 0x7f0801e7;

        public static int tituloBloqueo = 0x7f0801eb;

        public static int usuario = 0x7f080200;

        public static int vacio = 0x7f080201;

        public static int whatsapp = 0x7f080209;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_gasolina = 0x7f0b001c;

        public static int activity_main = 0x7f0b001d;

        public static int activity_puesta = 0x7f0b001e;

        public static int activity_tarea = 0x7f0b001f;

        public static int item_cabecera = 0x7f0b0032;

        public static int item_tarea = 0x7f0b0033;
    }

    public static final class menu {
        private menu() {
        }

        public static int principal = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class style {
        private style() {
        }

        public static int Barra = 0x7f11000b;

        public static int Etiqueta = 0x7f110123;

        public static int Theme_Chofer = 0x7f110223;

        public static int Valor = 0x7f1102e9;
    }

    public static final class xml {
        private xml() {
        }

        public static int archivos = 0x7f130000;
    }
}
