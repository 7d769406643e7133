/*
 * Publishes an OpenAPI bean whose info block carries the document title, description and version,
 * and switches on the Knife4j documentation UI; the whole class loads only when the property
 * knife4j.enable equals true, so it stays off when the property is absent.
 */
package com.lx.boot;

import com.github.xiaoymin.knife4j.spring.annotations.EnableKnife4j;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * swagger配置
 */
@Configuration
@EnableKnife4j
@ConditionalOnProperty(name = "knife4j.enable", havingValue = "true", matchIfMissing = false)
public class SwaggerConfig {

    private static final Logger log = LoggerFactory.getLogger(SwaggerConfig.class);

    @Bean
    public OpenAPI springShopOpenApi() {
        return new OpenAPI().info(
                new Info().title("接口文档")
                        .description("接口文档")
                        .version("1.0版本"));
    }

}
