/*
 * Writes annotated source strings to a temporary folder, compiles them with the system javac on
 * the test's own class path, and loads the generated zalridex.request.processor.Interceptor from
 * the output folder. Each test calls the static shouldIntercept and createHandler methods by
 * reflection, since the generated class does not exist when the test is compiled. The cases cover
 * plain and nested handlers, codes with quotes, dollar signs and backslashes, a second marked
 * class, and an empty code list.
 */
package zalridex.request.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 用javac编译标记的类，javac通过注册找到RequestProcessor，再加载生成的Interceptor
 */
public class RequestProcessorTest {

    /**
     * Gives each compile fresh source and output folders, removed after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void generatesInterceptorForMarkedClass() throws Exception {
        Class<?> interceptor = compile("package a; @zalridex.request.annotation.Interceptor(code = {\"401\", \"403\"})"
                + " public class Handler {}");

        assertEquals(true, shouldIntercept(interceptor, "401"));
        assertEquals(true, shouldIntercept(interceptor, "403"));
        assertEquals(false, shouldIntercept(interceptor, "200"));
        assertEquals("a.Handler", interceptor.getMethod("createHandler").invoke(null).getClass().getName());

        // The compiled source holds the literal "4\"0$1\\", so the code value is 4"0$1\ and the
        // generated source must escape the quote and backslash and keep the dollar sign.
        Class<?> nested = compile("package a; public class Outer { @zalridex.request.annotation.Interceptor("
                + "code = {\"4\\\"0$1\\\\\"}) public static class Handler {} }");

        assertEquals(true, shouldIntercept(nested, "4\"0$1\\"));
        assertEquals("a.Outer$Handler", nested.getMethod("createHandler").invoke(null).getClass().getName());
    }

    @Test
    public void twoMarkedClassesFail() {
        // Both sources go to one javac run, so two marked classes are seen together.
        RuntimeException e = assertThrows(RuntimeException.class, () -> compile(
                "@zalridex.request.annotation.Interceptor(code = {\"1\"}) public class A {}",
                "@zalridex.request.annotation.Interceptor(code = {\"2\"}) public class B {}"));

        // Passing the message as assertion text shows it if the check fails.
        assertTrue(e.getMessage(), e.getMessage().contains("1 interceptor at most"));
    }

    @Test
    public void noCodesAndNoDefaultConstructor() throws Exception {
        // The handler has only an int constructor, so createHandler is expected to return null.
        Class<?> interceptor = compile("@zalridex.request.annotation.Interceptor(code = {})"
                + " public class Handler { public Handler(int i) {} }");

        assertEquals(false, shouldIntercept(interceptor, ""));
        assertNull(interceptor.getMethod("createHandler").invoke(null));
    }

    /**
     * Returns the boxed Boolean, which assertEquals compares with true or false.
     */
    private static Object shouldIntercept(Class<?> interceptor, String code) throws Exception {
        Method method = interceptor.getMethod("shouldIntercept", String.class);
        return method.invoke(null, code);
    }

    /**
     * 编译每个源文件，名字取自其中的public class，返回生成的Interceptor类
     */
    private Class<?> compile(String... sources) throws IOException, ClassNotFoundException {
        File src = mFolder.newFolder();
        File out = mFolder.newFolder();
        List<File> files = new ArrayList<>();
        for (String source : sources) {
            // The greedy match keeps the name after the last "public class", so Outer is chosen
            // for the nested case; (?s) lets it span newlines.
            String name = source.replaceAll("(?s).*public class (\\w+).*", "$1");
            File file = new File(src, name + ".java");
            Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
            files.add(file);
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
            List<String> options = Arrays.asList(
                    "-classpath", System.getProperty("java.class.path"), "-d", out.getPath());
            boolean compiled = compiler.getTask(null, fileManager, null, options, null,
                    fileManager.getJavaFileObjectsFromFiles(files)).call();
            assertTrue("compilation failed", compiled);
        }
        // A separate loader per compile lets each test load its own class under the same name.
        URLClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()});
        return loader.loadClass("zalridex.request.processor.Interceptor");
    }
}
