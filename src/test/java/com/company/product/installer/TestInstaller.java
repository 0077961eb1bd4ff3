/*
 * Builds the installer's Spring context over a temporary folder and gives tests helpers to drive
 * it. The constructor stubs the mocked shell so its folders and OS answers point into that folder,
 * registers both mocks as primary beans, then scans and refreshes, so beans can be fetched only
 * after construction and until close. The console methods parse arguments as the console does and
 * pass them through the option handlers, and script derives edited install scripts from the loaded
 * one. The static helpers need no instance: they read and write the product's node in the system
 * Preferences hive, write the settings file, restore the payload, run the real program in a child
 * JVM and make a certificate.
 */
package com.company.product.installer;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.rendering.console.OptionStorage;
import com.company.product.installer.services.rendering.console.handlers.RunInstallOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.RunUpdateOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.SetMasterPasswordOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.SetTransporterCertificateOptionHandler;
import com.company.product.installer.services.service.ServiceManagerService;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.call.OsSupportedResponse;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The installer wired as the program wires it, from the shipped install script, with only the
 * shell and the service manager mocked. The tests run in the test image's installer folder, so the
 * payload is "..".
 */
public class TestInstaller implements AutoCloseable {

    /**
     * Name of the product's node under /InstallerHive, used by forgetProduct, recordProduct and
     * recorded.
     */
    public static final String PRODUCT = "2C90508235F2BB710135F2BB70F50000";
    public static final String FULL = "2C90508235F2BB710135F2BB712E0000";
    public static final String MT = "2C90508235F2BB710135F2BB712E0002";
    public static final String TRANSPORTER = "2C90508235F2BB710135F2BCA6EA0001";
    public static final String TASK = "8A8380815133EA92015133EA927B0000";
    public static final long RELEASE_DATE = 1764547200000L;

    /**
     * Public so tests can add stubbing or verify calls; the constructor hands these same objects
     * to the context.
     */
    public final ShellService shell = mock(ShellService.class);
    public final ServiceManagerService services = mock(ServiceManagerService.class);
    /**
     * Only paths under the constructor's dir: nothing here creates these folders.
     */
    public final File programFiles;
    public final File programs;
    public final File desktop;
    public final File repository;
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    public TestInstaller(Path dir) throws Exception {
        programFiles = dir.resolve("pf").toFile();
        programs = dir.resolve("programs").toFile();
        desktop = dir.resolve("desktop").toFile();
        repository = dir.resolve("repo").toFile();
        // The stubs must be in place before refresh, in case beans call the shell while they are
        // being built.
        when(shell.hasAdminPermissions()).thenReturn(true);
        when(shell.isOsSupported()).thenReturn(new OsSupportedResponse(true, true));
        when(shell.getDefaultInstallationFolder()).thenReturn(programFiles.getPath());
        when(shell.getMostFreeSizeVolume()).thenReturn(repository.getPath());
        when(shell.createAllUsersProgramFolder(anyString())).thenReturn(programs);
        when(shell.getAllUsersDesktopFolder()).thenReturn(desktop.getPath());
        // Primary, so injection by type picks the mock even when the scan also finds a real
        // ShellService or ServiceManagerService, instead of failing on two candidates.
        context.registerBean(ShellService.class, () -> shell, bd -> bd.setPrimary(true));
        context.registerBean(ServiceManagerService.class, () -> services, bd -> bd.setPrimary(true));
        context.scan("com.company.product.installer");
        // Refresh creates the singletons; registration and scan must come first.
        context.refresh();
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * A new instance of a bean class, wired from this context: a hive reader without the cache of
     * the context's own one.
     */
    public <T> T freshBean(Class<T> type) {
        // createBean builds and autowires a new object on each call without registering it, so it
        // shares no state with the context's singleton of that type.
        return context.getAutowireCapableBeanFactory().createBean(type);
    }

    /**
     * The console's default target; on Linux the backslash makes it a name beside the default
     * folder.
     */
    public File defaultTarget() {
        return new File(programFiles.getPath() + "\\Product");
    }

    /**
     * The install script the program read, as the console hands it to the handlers.
     */
    public InstallScript config() {
        return bean(ConfigurationService.class).getConfig();
    }

    /**
     * A copy of the install script with text replaced in its JSON form, e.g. "\"allowUpdate\":true".
     */
    public InstallScript script(String... fromTo) {
        // The arguments are pairs, from then to, applied in order, so a later pair sees the text
        // the earlier ones produced.
        ConfigurationService config = bean(ConfigurationService.class);
        String json = config.getConfigAsString();
        for (int i = 0; i < fromTo.length; i += 2) {
            // Fails with the missing text rather than returning an unchanged script, so a test
            // cannot pass on an edit that never happened.
            if (!json.contains(fromTo[i])) {
                throw new IllegalArgumentException(fromTo[i]);
            }
            // String.replace changes every occurrence, not only the first.
            json = json.replace(fromTo[i], fromTo[i + 1]);
        }
        // Parsed anew from the edited text, so the context's own script is not touched by the
        // edit.
        return config.parseConfigFromString(json);
    }

    /**
     * Runs the four console handlers in ConsoleService's order on the context's install script.
     */
    public int console(String... args) throws Exception {
        return console(config(), args);
    }

    public int console(InstallScript script, String... args) throws Exception {
        CommandLine line = parse(args);
        // Each handler returns null when the command line is not its own; the first non-null
        // result ends the chain and later handlers are not called.
        Integer result = bean(SetTransporterCertificateOptionHandler.class).handle(script, line);
        if (result == null) {
            result = bean(SetMasterPasswordOptionHandler.class).handle(script, line);
        }
        if (result == null) {
            result = bean(RunInstallOptionHandler.class).handle(script, line);
        }
        if (result == null) {
            result = bean(RunUpdateOptionHandler.class).handle(script, line);
        }
        // -1 stands for a line that no handler took.
        return result == null ? -1 : result;
    }

    public static CommandLine parse(String... args) throws Exception {
        Options options = new Options();
        OptionGroup commands = new OptionGroup();
        OptionStorage.ALL_COMMANDS.forEach(commands::addOption);
        // A required group makes commons-cli demand exactly one command: none fails with a
        // missing-option error, two from the group fail as already selected.
        commands.setRequired(true);
        options.addOptionGroup(commands);
        OptionStorage.ALL_OPTIONS.forEach(options::addOption);
        return new DefaultParser().parse(options, args);
    }

    @Override
    public void close() {
        // Closing the context destroys its singletons; beans must not be used afterwards.
        context.close();
    }

    private static Preferences hive() {
        // The child JVM in runInstaller gets the same java.util.prefs.systemRoot and userRoot
        // properties, so test and program read one hive.
        return Preferences.systemRoot().node("/InstallerHive");
    }

    public static void forgetProduct() throws Exception {
        // Checked first because removeNode needs an existing node; flush writes the removal out so
        // a child JVM sees it.
        if (hive().nodeExists(PRODUCT)) {
            hive().node(PRODUCT).removeNode();
        }
        hive().flush();
    }

    /**
     * The hive entry of an installed product, as an earlier installer wrote it.
     */
    public static void recordProduct(String version, String installType, File folder) throws Exception {
        // node() creates the node if missing; put overwrites these five keys but leaves any others
        // from an earlier record in place.
        Preferences node = hive().node(PRODUCT);
        node.put("installTypeUuid", installType);
        node.put("folder", folder.getAbsolutePath());
        node.put("name", "Product");
        node.put("version", version);
        node.put("locale", "en_US");
        hive().flush();
    }

    public static String recorded(String key) throws Exception {
        // nodeExists comes first because node() would create the node; a missing node or key both
        // give null.
        return hive().nodeExists(PRODUCT) ? hive().node(PRODUCT).get(key, null) : null;
    }

    /**
     * The installed product's settings file, read by the update checks.
     */
    public static void writeSettings(File folder, String med, String licenseUuid) throws Exception {
        // FileUtils creates the userdata folder if needed; each call replaces the whole file.
        FileUtils.writeStringToFile(new File(folder, "userdata/config.properties"),
                "webui.port=4443\nmed=" + med + "\nlicenseUuid=" + licenseUuid + "\n", StandardCharsets.UTF_8);
    }

    /**
     * Puts the payload back after an update moved folders out of it.
     */
    public static void restorePayload() throws Exception {
        // Paths are relative to the working folder; copyDirectory overwrites files with the same
        // names and leaves extra files in place.
        FileUtils.copyDirectory(new File("../../../stubs/payload"), new File(".."));
    }

    /**
     * Starts the real program in a child JVM in the working folder and returns its exit code and
     * output.
     */
    public static String[] runInstaller(String... args) throws Exception {
        // Same java executable, classpath and Preferences roots as the test JVM, with Installer as
        // the main class.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), Installer.class.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout, and all output is read before waitFor so the child cannot
        // block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Index 0 is the exit code as text, index 1 the combined output.
        return new String[] { String.valueOf(process.waitFor()), output };
    }

    /**
     * A self-signed certificate in PEM form, made with the BouncyCastle ASN.1 classes.
     */
    public static File certificate(File dir) throws Exception {
        // The RSA key size is the provider's default.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=transporter");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        // A version 1 certificate carries no extensions; issuer and subject are the same name,
        // which makes it self-signed.
        V1TBSCertificateGenerator generator = new V1TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(BigInteger.ONE));
        generator.setIssuer(name);
        generator.setSubject(name);
        generator.setStartDate(new Time(new Date()));
        // Valid from now for 86400000 ms, that is 24 hours.
        generator.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        // The algorithm in the signed part must match the one in the outer structure, so the same
        // identifier is used for both.
        generator.setSignature(algorithm);
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(tbs.getEncoded());
        // The X.509 outer sequence: the signed part, its algorithm and the signature as a bit
        // string.
        byte[] der = new DERSequence(new ASN1Encodable[] { tbs, algorithm, new DERBitString(signature.sign()) }).getEncoded();
        File pem = new File(dir, "certificate.pem");
        // MIME encoding wraps the Base64 at 64 characters with plain newlines, as PEM expects; the
        // fixed name overwrites an earlier certificate in the same dir.
        FileUtils.writeStringToFile(pem, "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n", StandardCharsets.US_ASCII);
        return pem;
    }
}
