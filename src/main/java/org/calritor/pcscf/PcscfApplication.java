/*
 * Boots the Spring context, supplies a shared RestTemplate and the executor that @EnableAsync
 * methods run on, and once startup finishes hands the TcpListener bean to a new thread so that
 * listening does not block startup.
 */
package org.calritor.pcscf;

import java.util.concurrent.Executor;

import org.calritor.pcscf.listener.TcpListener;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@EnableAsync
public class PcscfApplication {

    public static void main(String[] args) {
        SpringApplication.run(PcscfApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean(name = "taskExecutor")
    public Executor taskExecutor() {
        return new ThreadPoolTaskExecutor();
    }

    @Bean
    public CommandLineRunner startTcpListener(TcpListener tcpListener) {
        // The runner returns at once, and the listener keeps running on its own non-daemon thread,
        // which keeps the JVM alive.
        return args -> new Thread(tcpListener, "TcpListener").start();
    }
}
