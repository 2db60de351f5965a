import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Passo de build do Maven (java Recursos.java principal|teste DIR_DO_PROJETO).
 *
 * principal: põe as classes dos AARs em target/classes, reescreve os recursos deles para o aapt do
 * Debian (que não lê a sintaxe do aapt2), compila src/main/res com eles em target/resources.ap_ e
 * gera os R das bibliotecas em target/generated-sources/r. O R.java do app é o escrito à mão.
 * teste: põe as classes dos AARs de teste em target/test-classes e escreve a configuração que o
 * Robolectric lê.
 */
public class Recursos {
    static final String PACOTE = "br.com.jalmebex.wifidiag";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    static Path projeto;
    static Path alvo;

    public static void main(String[] args) throws Exception {
        projeto = Paths.get(args[1]).toAbsolutePath();
        alvo = projeto.resolve("target");
        if (args[0].equals("principal")) principal();
        else teste();
    }

    static List<Path> aars(String pasta) throws IOException {
        Path dir = alvo.resolve("aar").resolve(pasta);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static void principal() throws Exception {
        Path apk = alvo.resolve("resources.ap_");
        Path r = alvo.resolve("generated-sources/r");
        if (atualizado(apk)) return;
        Path classes = Files.createDirectories(alvo.resolve("classes"));
        Path resAar = alvo.resolve("aar/res");
        apagar(resAar);
        List<Path> dirsRes = new ArrayList<>();
        List<String> pacotes = new ArrayList<>();
        for (Path aar : aars("principal")) {
            String nome = aar.getFileName().toString().replace(".aar", "");
            Path res = resAar.resolve(nome).resolve("res");
            String pacote = null;
            boolean temR = false;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : z.stream().toList()) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = z.getInputStream(e)) { descompactar(in, classes); }
                    } else if (n.startsWith("res/") && !versaoNova(n)) {
                        Path destino = res.resolve(n.substring(4));
                        Files.createDirectories(destino.getParent());
                        try (InputStream in = z.getInputStream(e)) {
                            Files.copy(in, destino, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (mm.find()) pacote = mm.group(1);
                    } else if (n.equals("R.txt")) {
                        temR = e.getSize() != 0;
                    }
                }
            }
            if (Files.isDirectory(res)) dirsRes.add(res);
            if (pacote != null && temR) pacotes.add(pacote);
        }
        List<Path> xmls = new ArrayList<>();
        try (Stream<Path> s = Files.walk(resAar)) {
            s.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add);
        }
        // Macros (aapt2) são trocadas pelo valor; podem apontar para outras macros.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
        for (Path x : xmls) {
            Matcher m = macro.matcher(Files.readString(x));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Pattern usoMacro = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        TreeSet<String> ids = new TreeSet<>();
        for (Path x : xmls) {
            String t = Files.readString(x);
            String o = macro.matcher(t).replaceAll("");
            for (int i = 0; i < 10 && o.contains("@macro/"); i++) {
                o = usoMacro.matcher(o).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            }
            o = o.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            o = o.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            o = o.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            o = Pattern.compile("<attr\\s[^>]*name=\"android:[^>]*>").matcher(o)
                .replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            if (!o.equals(t)) Files.writeString(x, o);
            ids(o, ids);
        }
        Path res = projeto.resolve("src/main/res");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path x : s.filter(p -> p.toString().endsWith(".xml")).toList()) ids(Files.readString(x), ids);
        }
        // Referências adiante a @id/x: todos os @+id declarados num ids.xml, o último -S.
        Path dirIds = alvo.resolve("aar/ids");
        Files.createDirectories(dirIds.resolve("values"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(dirIds.resolve("values/ids.xml"), sb.append("</resources>\n"));

        Path lStar = stubLStar();
        apagar(r);
        Files.createDirectories(r);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", projeto.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", FRAMEWORK, "-I", lStar.toString(), "-S", res.toString()));
        for (Path d : dirsRes) { cmd.add("-S"); cmd.add(d.toString()); }
        cmd.addAll(List.of("-S", dirIds.toString(), "-J", r.toString(),
            "--extra-packages", String.join(":", pacotes), "-F", apk.toString()));
        executar(cmd);
        Files.deleteIfExists(r.resolve(PACOTE.replace('.', '/')).resolve("R.java"));
    }

    /** Pacote "android" só com o atributo lStar (API 31+), que o framework-res do Debian (API 29) não tem. */
    static Path stubLStar() throws Exception {
        Path dir = alvo.resolve("aar/lstar");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
            "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), "<resources>\n"
            + "  <attr name=\"lStar\" format=\"float\"/>\n"
            + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        Path apk = dir.resolve("lstar.apk");
        executar(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static void teste() throws Exception {
        Path classes = Files.createDirectories(alvo.resolve("test-classes"));
        Path principal = alvo.resolve("aar/principal");
        for (Path aar : aars("teste")) {
            if (Files.exists(principal.resolve(aar.getFileName()))) continue;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : z.stream().toList()) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = z.getInputStream(e)) { descompactar(in, classes); }
                    }
                }
            }
        }
        Path cfg = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + alvo.resolve("resources.ap_") + "\n"
            + "android_merged_manifest=" + projeto.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_merged_assets=" + projeto.resolve("src/main/assets") + "\n"
            + "android_custom_package=" + PACOTE + "\n");
    }

    /** Pastas de recursos qualificadas -v30 ou acima citam cores do sistema que o aapt não conhece. */
    static boolean versaoNova(String n) {
        Matcher m = Pattern.compile("-v(\\d+)/").matcher(n);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static void ids(String xml, TreeSet<String> ids) {
        Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(xml);
        while (m.find()) ids.add(m.group(1));
    }

    /** Nada a fazer quando o pacote de recursos é mais novo que tudo de que ele depende. */
    static boolean atualizado(Path apk) throws IOException {
        if (!Files.exists(apk)) return false;
        long t = Files.getLastModifiedTime(apk).toMillis();
        List<Path> fontes = new ArrayList<>(List.of(projeto.resolve("pom.xml"),
            projeto.resolve("src/main/AndroidManifest.xml"), projeto.resolve("build/Recursos.java")));
        try (Stream<Path> s = Files.walk(projeto.resolve("src/main/res"))) { s.forEach(fontes::add); }
        for (Path p : fontes) if (Files.getLastModifiedTime(p).toMillis() > t) return false;
        return true;
    }

    static void descompactar(InputStream jar, Path destino) throws IOException {
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("module-info.class") || n.endsWith(".SF") || n.endsWith(".RSA")) continue;
            Path p = destino.resolve(n);
            Files.createDirectories(p.getParent());
            Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void executar(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // O aapt repete um aviso inofensivo por causa do lStar fora da tabela da API 29.
        new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines()
            .filter(l -> !l.contains("ResourceType W")).forEach(System.out::println);
        if (p.waitFor() != 0) throw new IllegalStateException("falhou: " + String.join(" ", cmd));
    }

    static void apagar(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x);
        }
    }
}
