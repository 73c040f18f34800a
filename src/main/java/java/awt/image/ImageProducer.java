/*
 * Declares an interface with two methods, each taking an ImageConsumer.
 */
package java.awt.image;

public interface ImageProducer {
    void a(ImageConsumer consumer);

    void b(ImageConsumer consumer);
}
