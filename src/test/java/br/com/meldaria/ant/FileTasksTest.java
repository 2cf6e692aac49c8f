/*
 * Runs the targets of file-tasks.xml against a per-test temporary folder, which is passed as the
 * "dir" user property. Each test writes its input files, runs a target and then checks the files
 * it wrote, the properties it set or the BuildException it threw. Several tests run a target
 * twice, changing the inputs in between, to cover a success path and a failure path on the same
 * folder.
 */
package br.com.meldaria.ant;

import static br.com.meldaria.ant.AntSupport.read;
import static br.com.meldaria.ant.AntSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.ant.util.DESCrypter;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileTasksTest {

	/**
	 * JUnit creates a fresh empty folder for each test, so files written by one test never reach
	 * another.
	 */
	@TempDir
	File dir;

	/**
	 * Extra key, value pairs come after "dir", so a test can add target parameters but not replace
	 * the folder.
	 */
	private Project run(String target, String... properties) {
		return AntSupport.run("file-tasks.xml", target, new String[] { "dir", dir.getAbsolutePath() }, properties);
	}

	@Test
	public void buildCSSThemeWritesOneCssPerTheme() throws Exception {
		write(new File(dir, "themes/azul/vars.txt"), "cor = #00f\n");
		write(new File(dir, "themes/verde/vars.txt"), "cor=#0f0\n");
		write(new File(dir, "themes/verde/append.css"), ".extra {}\n");
		write(new File(dir, "template.css"), "a { color: $[cor]; border-color: $[cor]; }\nb { background: url($[assets.dir]/x.png); }\n");
		run("css");
		String azul = read(new File(dir, "azul.css"));
		assertTrue(azul.contains("a { color: #00f; border-color: #00f; }"), azul);
		assertTrue(azul.contains("url(" + dir.getAbsolutePath() + "/themes/azul/x.png)"));
		assertFalse(azul.contains(".extra"));
		// (?s) lets .* cross line breaks, so this checks that verde's substituted rule comes first
		// and its append.css content comes last, with only whitespace after it.
		assertTrue(read(new File(dir, "verde.css")).matches("(?s)a \\{ color: #0f0; border-color: #0f0; \\}.*\\.extra \\{\\}\\s*"));
	}

	@Test
	public void buildCSSThemeFailsForAMissingVariableOrVarsFile() throws Exception {
		write(new File(dir, "themes/azul/vars.txt"), "cor=#00f\n");
		write(new File(dir, "template.css"), "a { color: $[fundo]; }\n");
		// The template asks for 'fundo', which azul's vars.txt lacks. The message is expected to
		// quote the name, and no azul.css may be left behind.
		BuildException e = assertThrows(BuildException.class, () -> run("css"));
		assertTrue(e.getMessage().contains("'fundo'"), e.getMessage());
		assertFalse(new File(dir, "azul.css").exists());
		write(new File(dir, "template.css"), "a { color: $[cor]; }\n");
		// A theme folder without vars.txt must also fail, even though the template's variable now
		// exists for azul.
		new File(dir, "themes/vazio").mkdirs();
		assertThrows(BuildException.class, () -> run("css"));
	}

	@Test
	public void encryptFileDecryptsBackWithTheCrypterParameters() throws Exception {
		// The text spans several 8-byte DES blocks, so decryption exercises padding across blocks
		// and not just a single block.
		byte[] text = "texto a cifrar, com mais de um bloco DES".getBytes("UTF-8");
		Files.write(new File(dir, "in.txt").toPath(), text);
		run("encrypt");
		Cipher cipher = Cipher.getInstance(DESCrypter.ALGORITHM);
		// The password is turned into a PBE key, and the salt and iteration count come from the
		// crypter's own constants. Decryption therefore only matches if the task used exactly
		// these parameters.
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(DESCrypter.ALGORITHM).generateSecret(
				new PBEKeySpec("segredo".toCharArray())), new PBEParameterSpec(DESCrypter.SALT, DESCrypter.ITERATION_COUNT));
		assertArrayEquals(text, cipher.doFinal(Files.readAllBytes(new File(dir, "out.des").toPath())));
	}

	@Test
	public void i18nHtml5ExportsModulesAndLooseBundlesToOneJson() throws Exception {
		// A bundle inside a module folder (Vendas/Pedido) is expected to nest as
		// "Vendas":{"Pedido":{...}}. A bundle directly under the locale (Geral) sits at the top
		// level.
		write(new File(dir, "locale/pt_BR/Vendas/Pedido.properties"), "titulo=Pedido {0} de {1}\n");
		write(new File(dir, "locale/pt_BR/Geral.properties"), "ok=Confirmar\n");
		write(new File(dir, "locale/pt_BR/notas.txt"), "ignorado");
		write(new File(dir, "locale/pt_BR/Acento.properties"), "acao=Situação da ação\nobrig=É obrigatório\n");
		run("i18n");
		String json = read(new File(dir, "out/pt_BR/i18n.json"));
		// The .properties files are written in UTF-8, so accented values must reach the JSON
		// unchanged.
		assertTrue(json.contains("\"acao\":\"Situação da ação\"") && json.contains("\"obrig\":\"É obrigatório\""), json);
		// Message placeholders are rewritten: {0} and {1} become {{p0}} and {{p1}}.
		assertTrue(json.contains("\"Vendas\":{\"Pedido\":{\"titulo\":\"Pedido {{p0}} de {{p1}}\"}}"));
		assertTrue(json.contains("\"Geral\":{\"ok\":\"Confirmar\"}"));
	}

	@Test
	public void i18nSeparatedBundlesSplitsDefaultModules() throws Exception {
		write(new File(dir, "locale/pt_BR/Comum/Base.properties"), "sim=Sim {0}\n");
		write(new File(dir, "locale/pt_BR/Vendas/Pedido.properties"), "titulo=Pedido\nvazio=\n");
		write(new File(dir, "locale/pt_BR/Vendas/Acento.properties"), "acao=Situação da ação\nobrig=É obrigatório\n");
		write(new File(dir, "locale/pt_BR/Comum/Filtro.properties"), "campo=Campo\n");
		// "Comum" is a default module, so its bundles go under default/. Comum.Filtro is listed as
		// an exception and stays at the top level. Each file's single key is "Module.Bundle".
		run("i18n-bundles", "defaults", "Comum,Geral", "exceptions", "Comum.Filtro");
		assertEquals("{\"Comum.Filtro\":{\"campo\":\"Campo\"}}", read(new File(dir, "out/pt_BR/Filtro.json")));
		String json = read(new File(dir, "out/pt_BR/Acento.json"));
		assertTrue(json.contains("\"acao\":\"Situação da ação\"") && json.contains("\"obrig\":\"É obrigatório\""), json);
		assertEquals("{\"Comum.Base\":{\"sim\":\"Sim {{p0}}\"}}", read(new File(dir, "out/pt_BR/default/Base.json")));
		// The entry "vazio=" has an empty value and is expected to be left out of Pedido.json.
		assertEquals("{\"Vendas.Pedido\":{\"titulo\":\"Pedido\"}}", read(new File(dir, "out/pt_BR/Pedido.json")));
		// Passing an empty defaults list must fail with the empty-list message.
		BuildException e = assertThrows(BuildException.class, () -> run("i18n-bundles", "defaults", ""));
		assertTrue(e.getMessage().contains("A lista de módulos padrão está vazia!"));
	}

	@Test
	public void inputVersionSetsTheSvnUrlOfATagABranchOrTheTrunk() {
		// A version-like value maps to a tag URL. Any other non-blank value (correcoes-3.10) maps
		// to a branch URL.
		Project tag = run("version", "input.sankhyaw.version", "3.10.2", "svn.repository", "svn://repo");
		assertEquals("svn://repo/sankhyaw/tags/3.10.2", tag.getProperty("svn.url"));
		assertEquals("3.10.2", tag.getProperty("sankhyaw.version"));
		Project branch = run("version", "input.sankhyaw.version", "correcoes-3.10", "svn.repository", "svn://repo");
		assertEquals("svn://repo/sankhyaw/branches/correcoes-3.10", branch.getProperty("svn.url"));
		// A single space counts as blank, which selects the trunk URL and sets the version
		// property to "desenvolvimento".
		Project trunk = run("version", "input.sankhyaw.version", " ", "svn.repository", "svn://repo");
		assertEquals("svn://repo/sankhyaw/trunk", trunk.getProperty("svn.url"));
		assertEquals("desenvolvimento", trunk.getProperty("sankhyaw.version"));
		// svn.repository is left out here, and the failure message must name it.
		BuildException e = assertThrows(BuildException.class, () -> run("version", "input.sankhyaw.version", "3.10.2"));
		assertTrue(e.getMessage().contains("svn.repository"));
	}

	@Test
	public void keyFormatterEncodesAFileAndDecodesItIntoAProperty() throws Exception {
		write(new File(dir, "key.txt"), "chave=Meldaria 123");
		// key-decode reads key.enc from the same folder that key-encode wrote to, so the two
		// targets must run in this order.
		run("key-encode");
		assertFalse(read(new File(dir, "key.enc")).contains("Meldaria"));
		assertEquals("chave=Meldaria 123", run("key-decode").getProperty("key"));
	}

	@Test
	public void keyFormatterNeedsASourceAndADestination() {
		BuildException noSource = assertThrows(BuildException.class, () -> run("key-no-source"));
		// The missing-source and missing-destination messages come from the wrapped cause, not
		// from the BuildException itself.
		assertTrue(noSource.getCause().getMessage().contains("origem dos dados"));
		BuildException noDest = assertThrows(BuildException.class, () -> run("key-no-dest"));
		assertTrue(noDest.getCause().getMessage().contains("destino do conteúdo"));
	}

	@Test
	public void preFlexLibListsClassesAndIncludesResources() throws Exception {
		write(new File(dir, "src/br/com/A.as"), "");
		write(new File(dir, "src/br/com/B.mxml"), "");
		write(new File(dir, "src/img/logo.png"), "");
		write(new File(dir, "template.xml"), "<compc include-classes=\"$classes\">$resources</compc>");
		// .as and .mxml files become dotted class names, each followed by a space, for example
		// br/com/A.as becomes "br.com.A ". Other files become include-file entries whose name is
		// relative to src and whose path is src joined with that name.
		run("flex-lib");
		String src = new File(dir, "src").getAbsolutePath();
		assertEquals("<compc include-classes=\"br.com.A br.com.B \"><include-file name=\"img/logo.png\" path=\"" + src
				+ "/img/logo.png\"/></compc>", read(new File(dir, "build-flex.xml")).trim());

		// This is the src folder expressed relative to the working directory, and the path in the
		// output must stay relative in the same way.
		String relative = new File("").getAbsoluteFile().toPath().relativize(new File(src).toPath()).toString();
		run("flex-lib", "src", relative);
		assertEquals("<compc include-classes=\"br.com.A br.com.B \"><include-file name=\"img/logo.png\" path=\"" + relative
				+ "/img/logo.png\"/></compc>", read(new File(dir, "build-flex.xml")).trim());
		// A trailing slash on src must not change how class names are derived.
		run("flex-lib", "src", src + "/");
		assertTrue(read(new File(dir, "build-flex.xml")).contains("\"br.com.A br.com.B \""));
		// Pointing src at img leaves no .as or .mxml files, which must fail.
		BuildException e = assertThrows(BuildException.class, () -> run("flex-lib", "src", src + "/img"));
		assertTrue(e.getMessage().contains("Não foram encontradas classes válidas"), e.getMessage());
	}

	@Test
	public void preFlexWritesOneMxmlcPerApplicationWithItsCompileTask() throws Exception {
		// Each .mxml file gets its own mxmlc element. leiame.txt is not an application and must
		// not appear.
		write(new File(dir, "src/Vendas.mxml"), "");
		write(new File(dir, "src/Modulo.mxml"), "");
		write(new File(dir, "src/leiame.txt"), "");
		write(new File(dir, "template.xml"), "<project><target name=\"compile\">"
				+ "<mxmlc file=\"$flexApp\" output=\"$flexSwf\"/>"
				+ "<mxmlc taskName=\"modulo\" file=\"$flexApp\" output=\"$flexSwf\" keep=\"true\"/>"
				+ "<applications><application src=\"Modulo.mxml\" compileTask=\"modulo\"/></applications>"
				+ "</target></project>");
		run("flex-app");
		String build = read(new File(dir, "build-flex.xml"));
		assertTrue(build.contains("<mxmlc file=\"Vendas.mxml\" output=\"Vendas.swf\" />"), build);
		// Modulo.mxml is mapped in the template's applications block to the "modulo" task. It
		// therefore uses that task's attributes (keep) without the taskName attribute, while
		// Vendas uses the plain mxmlc.
		assertTrue(build.contains("<mxmlc file=\"Modulo.mxml\" output=\"Modulo.swf\" keep=\"true\" />"), build);
		assertFalse(build.contains("applications") || build.contains("taskName") || build.contains("leiame"), build);
		// The only mxmlc here carries a taskName and no applications block exists, and the run is
		// expected to fail.
		write(new File(dir, "template.xml"), "<project><target><mxmlc taskName=\"modulo\" file=\"$flexApp\"/></target></project>");
		assertThrows(BuildException.class, () -> run("flex-app"));
	}

	@Test
	public void preFlexThemeReplicatesTheBlockPerCss() throws Exception {
		write(new File(dir, "src/azul.css"), "");
		write(new File(dir, "src/verde.CSS"), "");
		write(new File(dir, "src/logo.png"), "");
		// The text between the two marker comments is repeated once per .css file. The extension
		// is matched regardless of case, so verde.CSS counts.
		write(new File(dir, "template.xml"), "<target>\n<!-- Start replicable block  -->"
				+ "<mxmlc file=\"$themeCSS\" output=\"$themeSwf\"/><!-- End replicable block  -->\n</target>");
		run("flex-theme");
		String build = read(new File(dir, "build-flex.xml"));
		assertTrue(build.contains("<mxmlc file=\"azul.css\" output=\"azul.swf\"/>"), build);
		// The swf name drops the extension whatever its case: verde.CSS becomes verde.swf.
		assertTrue(build.contains("<mxmlc file=\"verde.CSS\" output=\"verde.swf\"/>"), build);
		assertFalse(build.contains("$theme") || build.contains("logo"), build);
		assertTrue(new File(dir, "template.xml").delete());
		// Without template.xml, the target must fail.
		assertThrows(BuildException.class, () -> run("flex-theme"));
	}

	@Test
	public void earCreatorsWriteApplicationAndJBossAppXml() throws Exception {
		new File(dir, "wf").mkdirs();
		new File(dir, "ear").mkdirs();
		// Both wf and ear must exist beforehand, since the target writes an application.xml and a
		// jboss-app.xml into each.
		run("ear");
		String app = read(new File(dir, "ear/application.xml"));
		assertTrue(app.contains("<web-uri>web/mge.war</web-uri>"));
		assertTrue(app.contains("<ejb>ejb/mge-ejb.jar</ejb>"));
		// Splitting on the jar name and subtracting one counts how often it occurs, and exactly
		// one entry is expected.
		assertEquals(1, app.split("lib/opencsv.jar").length - 1);
		assertTrue(app.contains("<java>lib/gson.jar</java>"));
		String jboss = read(new File(dir, "ear/jboss-app.xml"));
		assertTrue(jboss.contains("<loader-repository>br.com.meldaria:archive=mge.ear</loader-repository>"));
		assertTrue(jboss.contains("<service>service/mge.sar</service>"));
		String appWf = read(new File(dir, "wf/application.xml"));
		// In the wf descriptor the EJB jar is expected as a java module rather than an ejb module.
		assertTrue(appWf.contains("<java>ejb/mge-ejb.jar</java>"));
		assertEquals(1, appWf.split("lib/opencsv.jar").length - 1);
		assertTrue(read(new File(dir, "wf/jboss-app.xml")).contains("archive=mgewf.ear"));
	}

	@Test
	public void textPropertyReplacesPropertiesAndLineBreaks() {
		// The expected msg has the versao value inserted into its text. Targets with no message or
		// no property name must fail.
		assertEquals("Versão 3.10 | compilada", run("text", "versao", "3.10").getProperty("msg"));
		assertThrows(BuildException.class, () -> run("text-no-message"));
		assertThrows(BuildException.class, () -> run("text-no-property"));
	}

	@Test
	public void themeSyncOverridesTheBaseWithTheThemeFiles() throws Exception {
		// Files in tosync override base files of the same relative path. Files found only in base
		// or only in tosync are both kept in result.
		write(new File(dir, "base/estilo.css"), "base");
		write(new File(dir, "base/img/fundo.png"), "fundo base");
		write(new File(dir, "tosync/estilo.css"), "tema");
		write(new File(dir, "tosync/img/logo.png"), "logo tema");
		run("theme-sync");
		assertEquals("tema", read(new File(dir, "result/estilo.css")));
		assertEquals("fundo base", read(new File(dir, "result/img/fundo.png")));
		assertEquals("logo tema", read(new File(dir, "result/img/logo.png")));
	}

	@Test
	public void snkFlexCompilerCompilesOnlyWhatChanged() throws Exception {
		write(new File(dir, "src/Vendas.mxml"), "<DefaultMeldariaApplication/>");
		write(new File(dir, "src/Modulo.mxml"), "<mx:Module xmlns:mx=\"http://www.adobe.com/2006/mxml\"/>");
		run("flex-compile");
		// A non-empty Vendas.swf shows the first run compiled the application.
		assertTrue(new File(dir, "swf/Vendas.swf").length() > 0);
		assertTrue(new File(dir, "swf/Modulo.swf").delete());
		// No source changed since the last run, so the deleted Modulo.swf is expected to stay
		// missing.
		run("flex-compile");
		assertFalse(new File(dir, "swf/Modulo.swf").exists());
		// An mx:Application root is expected to fail. The message must name Outra.mxml, and no swf
		// may be written for it.
		write(new File(dir, "src/Outra.mxml"), "<mx:Application xmlns:mx=\"http://www.adobe.com/2006/mxml\"/>");
		BuildException e = assertThrows(BuildException.class, () -> run("flex-compile"));
		assertTrue(e.getMessage().contains("Outra.mxml"), e.getMessage());
		assertFalse(new File(dir, "swf/Outra.swf").exists());
	}
}
