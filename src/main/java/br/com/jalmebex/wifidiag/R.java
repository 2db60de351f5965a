package br.com.jalmebex.wifidiag;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int fundo_icone = 0x7f05005d;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_frente = 0x7f07008f;
    public static int ic_stat = 0x7f070099;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }
  public static final class style {
    private style() {}

    public static int Tema = 0x7f100193;
  }
  public static final class xml {
    private xml() {}

    public static int caminhos = 0x7f120000;
  }
}
