/*
 * Startup hooks for a Jboot app. onStart loads properties, reads client.env, hands the Redis cache
 * service to CacheUtils and a Redis-backed captcha cache to CaptchaManager, and stores the
 * environment in ClientContext. It then loads project configs into CacheUtils unless the
 * environment is LOCAL, runs TempLoadManager, and starts MQ consumer creation on a background
 * thread. The other two hooks add a global interceptor depending on the environment and register
 * two handlers.
 */
package com.telnono.tmssso.core.listener;

import com.jfinal.aop.Aop;
import com.jfinal.captcha.CaptchaManager;
import com.jfinal.config.Interceptors;
import com.telnono.tmssso.core.captcha.RedisCaptchaCache;
import com.telnono.tmssso.core.conf.PropManager;
import com.telnono.tmssso.core.consts.ClientEnvEnum;
import com.telnono.tmssso.core.context.ClientContext;
import com.telnono.tmssso.core.handler.ActionExtentionHandler;
import com.telnono.tmssso.core.handler.RenderTimeHandler;
import com.telnono.tmssso.core.interceptor.VerifyAuthInterceptor;
import com.telnono.tmssso.core.manager.TempLoadManager;
import com.telnono.tmssso.core.manager.saas.ProjectInfoManager;
import com.telnono.tmssso.core.service.RedisCacheService;
import com.telnono.tmssso.core.shiro.mq.consumer.MqConsumerManagerAware;
import com.telnono.tmssso.core.shiro.utils.CacheUtils;
import com.telnono.tmssso.core.shiro.utils.PropUtils;

import io.jboot.aop.jfinal.JfinalHandlers;
import io.jboot.core.listener.JbootAppListenerBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AppListener
 *
 */
public class AppListener extends JbootAppListenerBase {
    
    private final Logger logger = LoggerFactory.getLogger(AppListener.class);
    
    //引入sso公共的项目配置管理类，项目启动就加载全部配置信息
    private ProjectInfoManager projectInfoManager = ProjectInfoManager.getInstance();
    
    /**
     * Resolved through Aop when the listener is constructed, so it already exists when onStart
     * passes it to CacheUtils.
     */
    private RedisCacheService redisCacheService = Aop.get(RedisCacheService.class);
    
    /**
     * Used only by the background thread that onStart starts last.
     */
    private MqConsumerManagerAware mqttConsumerManager = Aop.get(MqConsumerManagerAware.class);
    

    @Override
    public void onStart() {
    	// Called before any PropUtils lookup below.
    	PropManager.me();
    	String cEnv = PropUtils.getValFromPropMap("client.env");
        //设置缓存服务
        CacheUtils.setRedisCacheService(redisCacheService);
        CaptchaManager.me().setCaptchaCache(new RedisCaptchaCache());
        ClientContext.setClientEnv(cEnv);
        // LOCAL skips loading project configs. If loading fails, the error is only logged and
        // startup continues.
        if(!ClientEnvEnum.LOCAL.name().equals(cEnv)){
        	try {
        		// Whatever loadAll returns is passed straight to CacheUtils.setAppCodeToCache.
        		CacheUtils.setAppCodeToCache(projectInfoManager.loadAll());
        	}catch(Exception e) {
        		logger.warn("本地项目配置加载异常", e);
        	}
        }
        // Runs in every environment, including LOCAL, even after a failed config load.
        new TempLoadManager().loadTemp();
        
        // Runs on its own thread so startup does not wait on the broker. The argument is null.
        new Thread(()-> mqttConsumerManager.doCreateMqConsumer(null)).start();
    }
    
    @Override
    public void onInterceptorConfig(Interceptors interceptors) {
    	super.onInterceptorConfig(interceptors);
    	// Loads properties again itself, so this hook does not depend on onStart having run first.
    	PropManager.me();
    	String cEnv = PropUtils.getValFromPropMap("client.env");
    	/**
    	 * 协同环境不配置该拦截器
    	 */
    	if(!ClientEnvEnum.CO_CONTROL.name().equals(cEnv)){
    	    // Added for any value other than CO_CONTROL, including a null client.env.
    	    interceptors.add(new VerifyAuthInterceptor());
    	}
    }

    @Override
    public void onHandlerConfig(JfinalHandlers handlers) {
        // ActionExtentionHandler is added before RenderTimeHandler.
        handlers.add(new ActionExtentionHandler());
        handlers.add(new RenderTimeHandler());
    }
}
