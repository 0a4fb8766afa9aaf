/*
 * Prints whether the generated Interceptor intercepts each argument code, then prints the handler
 * it creates.
 */
import zalridex.request.processor.Interceptor;

/**
 * 打印每个参数code是否被拦截，以及生成的Interceptor创建的处理类
 */
public class Main {

    public static void main(String[] args) {
        for (String code : args) {
            System.out.println(code + " " + Interceptor.shouldIntercept(code));
        }
        System.out.println(Interceptor.createHandler());
    }
}
