/*
 * Test stand-in launcher, not part of the library: starts the REAL Canal server 1.1.7 (embedded
 * instance built with the manager model, served over netty) reading a MariaDB binary log, so that
 * CanalConfiguration and the CanalService listeners can be tested against it.
 * Settings (system properties): canal.ip (127.0.0.1), canal.port (11111), canal.destination
 * (example), canal.filter (.*\\..*), db.host (127.0.0.1), db.port (3307), db.username (canal),
 * db.password (canal).
 */
import com.alibaba.otter.canal.instance.manager.CanalInstanceWithManager;
import com.alibaba.otter.canal.instance.manager.model.Canal;
import com.alibaba.otter.canal.instance.manager.model.CanalParameter;
import com.alibaba.otter.canal.server.embedded.CanalServerWithEmbedded;
import com.alibaba.otter.canal.server.netty.CanalServerWithNetty;

import java.net.InetSocketAddress;
import java.util.Collections;

public class CanalLauncher {

    public static void main(String[] args) {
        String destination = System.getProperty("canal.destination", "example");
        CanalParameter parameter = new CanalParameter();
        parameter.setSlaveId(1234L);
        parameter.setIndexMode(CanalParameter.IndexMode.MEMORY);
        parameter.setDbAddresses(Collections.singletonList(new InetSocketAddress(
                System.getProperty("db.host", "127.0.0.1"), Integer.parseInt(System.getProperty("db.port", "3307")))));
        parameter.setDbUsername(System.getProperty("db.username", "canal"));
        parameter.setDbPassword(System.getProperty("db.password", "canal"));
        Canal canal = new Canal();
        canal.setId(1L);
        canal.setName(destination);
        canal.setCanalParameter(parameter);

        CanalServerWithEmbedded embedded = CanalServerWithEmbedded.instance();
        embedded.setCanalInstanceGenerator(name -> new CanalInstanceWithManager(canal, System.getProperty("canal.filter", ".*\\..*")));
        CanalServerWithNetty netty = CanalServerWithNetty.instance();
        netty.setIp(System.getProperty("canal.ip", "127.0.0.1"));
        netty.setPort(Integer.parseInt(System.getProperty("canal.port", "11111")));
        embedded.start();
        netty.start();
        embedded.start(destination);
        System.out.println("Canal listening on " + System.getProperty("canal.ip", "127.0.0.1") + ":" + System.getProperty("canal.port", "11111"));
    }
}
