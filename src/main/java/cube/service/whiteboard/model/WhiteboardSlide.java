/*
 * A slide of a whiteboard; it has no fields.
 */
package cube.service.whiteboard.model;

public class WhiteboardSlide {
}
