package example;

import cicada.id.IdOfDay;
import cicada.id.SnowFlake;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * A host application's part: scans the package cicada and enables scheduling, for IdOfDay's
 * 20-second write of its sequence file. Settings come from -D system properties.
 */
@Configuration
@ComponentScan("cicada")
@EnableScheduling
public class IdExample {

	public static void main(String[] args) {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(IdExample.class)) {
			SnowFlake snowFlake = context.getBean(SnowFlake.class);
			IdOfDay idOfDay = context.getBean(IdOfDay.class);
			for (int i = 0; i < 3; i++) {
				System.out.println("SnowFlake.getId():       " + snowFlake.getId());
				System.out.println("SnowFlake.getIdWithDb(): " + snowFlake.getIdWithDb());
				System.out.println("IdOfDay.getId():         " + idOfDay.getId());
			}
		}
	}
}
