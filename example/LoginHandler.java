import zalridex.request.annotation.Interceptor;

/**
 * 处理需要拦截的401和403
 */
@Interceptor(code = {"401", "403"})
public class LoginHandler {
}
