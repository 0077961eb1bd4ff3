/*
 * Drives each install-action bean from a TestInstaller built once per class over a shared
 * temporary folder. Every request targets a fresh per-test folder, which file() seeds with text
 * files, so relative paths in an action resolve there. Each test then checks the files the action
 * leaves, the IOException it throws, or the calls it makes on the mocked shell. Tests that change
 * the script use installer.script(), and those that only read the loaded configuration use
 * installer.config().
 */
package com.company.product.installer;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.MasterPassword;
import com.company.product.installer.services.config.dto.TransporterCertificate;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.config.dto.actions.InstallCertificateInstallAction;
import com.company.product.installer.services.config.dto.actions.InstallMasterKeyInstallAction;
import com.company.product.installer.services.config.dto.actions.ReplaceTokensInstallAction;
import com.company.product.installer.services.config.dto.actions.RunCommandInstallAction;
import com.company.product.installer.services.config.dto.actions.SetFolderPermissionsInstallAction;
import com.company.product.installer.services.config.dto.actions.SetFolderPermissionsInstallAction.LEVEL;
import com.company.product.installer.services.player.local.actions.InstallCertificateAction;
import com.company.product.installer.services.player.local.actions.InstallMasterKeyAction;
import com.company.product.installer.services.player.local.actions.ReplaceJsonTokensAction;
import com.company.product.installer.services.player.local.actions.ReplaceTokensAction;
import com.company.product.installer.services.player.local.actions.RunCommandAction;
import com.company.product.installer.services.player.local.actions.SetFolderPermissionsAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the six install actions, each through its bean with the request the player builds.
 */
class ActionsTest {

    @TempDir
    static Path shared;

    /**
     * A new folder for each test; every request points its target here, so one test's files never
     * reach another test's action.
     */
    @TempDir
    Path dir;

    /**
     * Built before all tests and closed after them; the tests borrow its beans rather than each
     * starting an installer.
     */
    private static TestInstaller installer;

    @BeforeAll
    static void wire() throws Exception {
        installer = new TestInstaller(shared);
    }

    @AfterAll
    static void close() {
        installer.close();
    }

    private RunActionRequest request(InstallAction action, InstallScript script) {
        // The target is this test's folder, so toDir values and file globs in the actions resolve
        // under dir, e.g. "transporter/bhsvc.id" becomes dir/transporter/bhsvc.id.
        return new RunActionRequest().setAction(action).setSrcDir("..").setTargetDir(dir.toString()).setInstallScript(script);
    }

    private File file(String name, String text) throws IOException {
        File file = dir.resolve(name).toFile();
        // Commons IO creates missing parent folders, so a name such as "config/a.properties" also
        // makes dir/config.
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    private static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    @Test
    void runCommandPassesOnlyOnItsSuccessCodes() throws Exception {
        RunCommandAction run = installer.bean(RunCommandAction.class);
        // commons-exec quotes an argument with a space, which a Unix shell takes literally, so a script file
        String script = file("exit3.sh", "exit 3\n").getPath();
        // /bin/sh runs the script file given as its only argument, and the command exits with code
        // 3.
        RunCommandInstallAction exit3 = new RunCommandInstallAction().setExecutable("/bin/sh").setArguments(script);

        assertThrows(IOException.class, () -> run.runPreInstall(request(exit3, installer.config())), "only 0 by default");
        // Adding 3 to the accepted codes turns the same run into a success.
        exit3.setSuccessOn(new Integer[] { 0, 3 });
        assertDoesNotThrow(() -> run.runPreInstall(request(exit3, installer.config())));
        // A program that cannot be started must also surface as IOException.
        RunCommandInstallAction missing = new RunCommandInstallAction().setExecutable("/no/such/program").setArguments("");
        assertThrows(IOException.class, () -> run.runPreInstall(request(missing, installer.config())));
    }

    @Test
    void replaceTokensFillsTheMatchingFilesWithForwardSlashes() throws Exception {
        InstallScript script = installer.script();
        // A Windows path with backslashes, so the expected output can show it written with forward
        // slashes.
        script.getAutocreate().setRepoPath("D:\\repo");
        // Three token kinds: a plain value, a path, and $MD5:key$, which resolves to the hex MD5
        // of the key's value.
        File properties = file("config/a.properties", "v=$product.version$\nrepo=$autocreate.repoPath$\nid=$MD5:product.uuid$\n");
        File other = file("config/b.txt", "v=$product.version$");
        // The upper-case ".PROPERTIES" pattern still selects a.properties, so matching ignores
        // case; the second pattern names a missing folder and must not fail the run.
        ReplaceTokensInstallAction action = new ReplaceTokensInstallAction()
                .setFiles(new String[] { "config/*.PROPERTIES", "missing/*.properties" });

        installer.bean(ReplaceTokensAction.class).runPostInstall(request(action, script));

        // The expected digest is computed independently as lower-case hex of the UTF-8 bytes of
        // PRODUCT, the product uuid.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest(TestInstaller.PRODUCT.getBytes(StandardCharsets.UTF_8)));
        assertEquals("v=5.2.0.2210\nrepo=D:/repo\nid=" + md5 + "\n", read(properties));
        // b.txt matches no pattern, so its token stays literal.
        assertEquals("v=$product.version$", read(other));
    }

    @Test
    void replaceJsonTokensSetsTheMappedKeysAtAnyDepth() throws Exception {
        InstallScript script = installer.script();
        script.getAutocreate().setRepoPath("D:\\repo");
        // the shipped action: webPort, repositoryPath and multiTenant
        InstallAction action = script.getInstallType(TestInstaller.FULL).getPostInstallActions().get(1);
        // WEBPORT is in upper case while the mapped key is webPort, so key matching ignores case;
        // repositoryPath sits in a nested object and multiTenant inside an array element.
        File settings = file("director/config/settings.json",
                "{\"WEBPORT\": 0, \"storage\": {\"repositoryPath\": \"\"}, \"tenants\": [{\"multiTenant\": true}], \"name\": \"x\"}");
        String untouchedText = "{ \"name\" : \"y\" }";
        // Its spacing survives only if the file is never rewritten, which is how the last
        // assertion detects a rewrite.
        File untouched = file("director/config/other.json", untouchedText);

        installer.bean(ReplaceJsonTokensAction.class).runPostInstall(request(action, script));

        // The output is compact JSON, the mapped values are written as strings ("4443", "false")
        // even where the original was a number or boolean, and the unmapped "name" keeps its
        // value.
        assertEquals("{\"WEBPORT\":\"4443\",\"storage\":{\"repositoryPath\":\"D:/repo\"},\"tenants\":[{\"multiTenant\":\"false\"}],"
                + "\"name\":\"x\"}", read(settings));
        assertEquals(untouchedText, read(untouched), "files without a mapped key are not rewritten");
    }

    @Test
    void installCertificateSkipsWhenDisabledAndChecksFolderAndFile() throws Exception {
        InstallCertificateAction action = installer.bean(InstallCertificateAction.class);
        InstallCertificateInstallAction install = new InstallCertificateInstallAction()
                .setToDir("transporter").setFileName("certificate.pem");
        InstallScript script = installer.script();
        assertDoesNotThrow(() -> action.runPostInstall(request(install, script)), "disabled: nothing to check");

        TransporterCertificate certificate = new TransporterCertificate();
        certificate.setEnabled(true);
        String valid = TestInstaller.certificate(dir.toFile()).getPath();
        certificate.setPath(valid);
        // A valid certificate is now enabled, but the target still lacks the transporter folder,
        // so the folder check is what fails.
        script.setTransporterCertificate(certificate);
        assertThrows(IOException.class, () -> action.runPostInstall(request(install, script)), "no transporter folder");

        File transporter = dir.resolve("transporter").toFile();
        transporter.mkdirs();
        // the certificate checker bhsvc.exe cannot run here, so a valid certificate is refused too
        assertThrows(IOException.class, () -> action.runPostInstall(request(install, script)));
        // A refused check leaves no copied certificate behind.
        assertFalse(new File(transporter, "certificate.pem").exists());
        certificate.setPath(dir.resolve("none.pem").toString());
        assertThrows(IOException.class, () -> action.runPostInstall(request(install, script)), "no certificate");
        certificate.setPath(transporter.getPath());
        // A folder passes an existence test but must still be refused, because it is not a file.
        assertThrows(IOException.class, () -> action.runPostInstall(request(install, script)), "not a file");

        // a checker that writes much and accepts the certificate
        File checker = new File(transporter, "bhsvc.exe");
        // The fake checker writes one million zero bytes to its output and exits 0.
        FileUtils.writeStringToFile(checker, "#!/bin/sh\nhead -c 1000000 /dev/zero\n", StandardCharsets.UTF_8);
        checker.setExecutable(true);
        certificate.setPath(valid);
        // The preemptive 30-second limit turns a hang, such as one on unread checker output, into
        // a test failure instead of a stalled build.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> action.runPostInstall(request(install, script)));
        // Only once the checker accepts it is the certificate copied under its configured file
        // name.
        assertTrue(new File(transporter, "certificate.pem").exists());
    }

    @Test
    void installMasterKeyWritesTheKeyFileAndKeepsItsId() throws Exception {
        InstallMasterKeyAction action = installer.bean(InstallMasterKeyAction.class);
        InstallMasterKeyInstallAction install = new InstallMasterKeyInstallAction().setToDir("transporter").setFileName("bhsvc.id");
        File keyFile = dir.resolve("transporter/bhsvc.id").toFile();
        ConfigurationService config = installer.bean(ConfigurationService.class);

        action.runPostInstall(request(install, installer.script()));
        assertFalse(keyFile.exists(), "disabled: no key");
        assertThrows(IOException.class, () -> action.runPostInstall(request(install, password("secret1"))), "no folder");
        keyFile.getParentFile().mkdirs();
        // "1234" (4 characters) is refused as too short, while "secret1" (7 characters) is
        // accepted below, so the minimum length lies between 5 and 7.
        assertThrows(IOException.class, () -> action.runPostInstall(request(install, password("1234"))), "too short");
        // A refused password must not mark the target as holding a transporter key.
        assertFalse(config.isTransporterIncludedKey(dir.toString()));

        InstallScript script = password("secret1");
        action.runPostInstall(request(install, script));
        byte[] first = Files.readAllBytes(keyFile.toPath());
        // The file is 36 ASCII characters of a UUID followed by 32 key bytes, the size of a
        // 256-bit key.
        assertEquals(36 + 32, first.length);
        UUID.fromString(new String(first, 0, 36, StandardCharsets.US_ASCII));
        // The action replaces the script's plain password with its Base64 form.
        assertEquals(Base64.getEncoder().encodeToString("secret1".getBytes(StandardCharsets.UTF_8)),
                script.getMasterPassword().getValue());
        assertTrue(config.isTransporterIncludedKey(dir.toString()));

        action.runPostInstall(request(install, password("secret1")));
        // The same password on a new script gives identical bytes, so the id is read back from the
        // existing file and the derivation is deterministic.
        assertArrayEquals(first, Files.readAllBytes(keyFile.toPath()), "same id and password, same key");
        action.runPostInstall(request(install, password("secret2")));
        byte[] third = Files.readAllBytes(keyFile.toPath());
        // A new password keeps the first 36 bytes, the id, while the key part after it changes.
        assertArrayEquals(Arrays.copyOf(first, 36), Arrays.copyOf(third, 36), "the id is reused");
        assertFalse(Arrays.equals(first, third));
    }

    private static InstallScript password(String value) {
        // A new script with an enabled master password of the given value; the refusal cases above
        // use it too.
        InstallScript script = installer.script();
        MasterPassword password = new MasterPassword();
        password.setEnabled(true);
        password.setValue(value);
        script.setMasterPassword(password);
        return script;
    }

    @Test
    void setFolderPermissionsAppliesTheLevelToTheFolder() throws Exception {
        SetFolderPermissionsAction action = installer.bean(SetFolderPermissionsAction.class);
        // A toDir of "" targets the install folder itself, and both the pre-install and
        // post-install phases apply permissions.
        action.runPreInstall(request(new SetFolderPermissionsInstallAction().setToDir("")
                .setLevel(LEVEL.NORMAL), installer.config()));
        action.runPostInstall(request(new SetFolderPermissionsInstallAction().setToDir("userdata")
                .setLevel(LEVEL.RESTRICTED), installer.config()));

        // The shell is a Mockito mock: NORMAL must reach setupNormalPermissions and RESTRICTED
        // setupRestrictedPermissions, each with the absolute resolved path.
        verify(installer.shell).setupNormalPermissions(dir.toString());
        verify(installer.shell).setupRestrictedPermissions(dir.resolve("userdata").toString());
    }
}
