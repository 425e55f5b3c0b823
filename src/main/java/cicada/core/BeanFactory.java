package cicada.core;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * Hands Spring's beans to classes that look them up in their constructors. Being a
 * BeanFactoryPostProcessor, it is built and given the bean factory before any ordinary
 * component, whatever the order of the scan.
 */
@Component
public class BeanFactory implements BeanFactoryPostProcessor {

	private static ConfigurableListableBeanFactory beanFactory;

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		BeanFactory.beanFactory = beanFactory;
	}

	public static <T> T getBeanByType(Class<T> clazz) {
		return beanFactory.getBean(clazz);
	}
}
