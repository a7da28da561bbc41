package unlimited.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
  A layout manager that stacks the visible components vertically,
  each one as wide as the container.

  VerticalLayout
**/

public class VerticalLayout implements LayoutManager
{
  /**
   * Pixels left below each visible component; the constructor keeps it at zero or above.
   */
  private int gap = 0;

  /**
   * Creates a VerticalLayout with vertical gap equaled to 0.
   */
  public VerticalLayout()
  {
    this(0);
  }
  /**
   * Creates a VerticalLayout with a specified vertical gap.
   *
   * @param gap major axis gap (defaults to zero)
   */
  public VerticalLayout(int gap)
  {
    // A negative gap is stored as 0, so stacked components never overlap.
    if (gap < 0) this.gap = 0;
    else this.gap = gap;
  }

  /**
   * The layout keeps no per-component state and reads the children on every call, so adding or
   * removing needs no bookkeeping.
   */
  public void addLayoutComponent(String name, Component comp)
  {
    // ignore
  }

  /**
   Position the components in the container using the
   <code>gap</code> property.  If the container size
   is too small to fit all visible components with the specified
   gap, some of them may not be visible in the container.

   <p>The bounds of the children of the specified container
   will be calculated to fill the container subject to the
   specified gap.

   <p>Invisible components are skipped.
   
   @param container the layout container.
  */
  public void layoutContainer(Container container)
  {
    Insets insets = container.getInsets();
    // Every visible child is stretched to this inner width, whatever its preferred width.
    int maxWidth = container.getSize().width
      - (insets.left + insets.right);

    int n = container.getComponentCount();
    // With no children there is nothing to place.
    if (n == 0)
      return;

    int y = insets.top;
    int x = insets.left;

    Component comp;
    Dimension compSize;

    for (int i = 0; i < n; i++)
    {
      comp = container.getComponent(i);
      if (comp.isVisible()) {
        compSize = comp.getPreferredSize();
        // Heights come from preferred sizes, so children that run past the bottom edge get bounds
        // outside the container. With top inset 4, heights 20 and 30 and gap 5, they land at y=4
        // and y=29.
        comp.setBounds(x, y, maxWidth, compSize.height);
        y += compSize.height + gap;
      }
    }
  }

  /**
   Returns the minimum dimensions required by the specified
   container.

   <P>The width returned is the width of the widest component,
   plus the left and right insets of the container.
   
   The height returned is the sum of all the components heights
   plus that top and bottom insets of the container. The container's
   <code>gap</code> property (default value 0) is added to the
   summed height.  Any invisible component is excluded from the width and
   height calculations.
    
   @param container the parent container.
   @return the minimum total size the container needs to display
    all the visible components, including the insets and the specified
    gap between the components.
  */
  public Dimension minimumLayoutSize(Container container)
  {
    int width = 0;
    int height = 0;

    Insets insets = container.getInsets();

    int n = container.getComponentCount();
    Component comp;
    Dimension compSize;
    int visible = 0;

    for (int i = 0; i < n; i++) {
      comp = container.getComponent(i);
      if (comp.isVisible()) {
        // Minimum sizes are summed here, while layoutContainer places children at their preferred
        // heights.
        compSize = comp.getMinimumSize();
        width = Math.max(width, compSize.width);
        height += compSize.height;
        visible++;
      }
    }

    // For three visible children of heights 10, 20 and 30, gap 4 and no insets, the height is 60 +
    // 12 = 72.
    return new Dimension(
      width + (insets.left + insets.right),
      height + (insets.top + insets.bottom)
  		/* adding a vertical gap for all visible components */ 
  		+ (gap * visible));
   }

  /**
   Returns the preferred dimensions required by the specified
   container.

   <P>The width returned is the width of the widest component,
   plus the left and right insets of the container.
   
   The height returned is the sum of all the components heights
   plus that top and bottom insets of the container. The container's
   property <code>gap</code> (default value 0) is added to the
   summed height.  The invisible components are excluded from the width and
   height calculations.
   
   @param container the parent container.
   @return the preferred size the container needs to display
    all of its components.
  */
  public Dimension preferredLayoutSize(Container container)
  {
    int width = 0;
    int height = 0;

    Insets insets = container.getInsets();

    int n = container.getComponentCount();
    Component comp;
    Dimension compSize;
    int visible = 0;

    for (int i = 0; i < n; i++) {
      comp = container.getComponent(i);
      if (comp.isVisible()) {
        // The same sum as minimumLayoutSize, but over preferred sizes.
        compSize = comp.getPreferredSize();
        width = Math.max(width, compSize.width);
        height += compSize.height;
        visible++;
      }
    }
    return new Dimension(
      width + (insets.left + insets.right),
      height + (insets.top + insets.bottom)
  		/* adding a vertical gap for all visible components */ 
  		+ (gap * visible));
  }

  public void removeLayoutComponent(Component comp)
  {
    // ignore
  }
}
