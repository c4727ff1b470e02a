/*
 * Summarises a list of integer samples into a MathStats in one pass.
 */
package co.prisalor.app.activecall.stat;

import java.util.List;

public class MathUtil
{
    /**
     * Returns null for a null or empty list. For samples 4, 9, 2 it gives min 2, max 9, last 2, n
     * 3 and mean 15/3 = 5; a total of 16 over 3 would truncate to 5.
     */
    public static MathStats computeStats(List<Integer> samples)
    {
      MathStats result = null;

      if(samples != null && samples.isEmpty() == false)
      {
        int min;
        int max;
        int last;
        int mean;
        int n;

        min = max = samples.get(0);

        n = samples.size();

        int total = min;

        for(int i = 1; i< n; ++i)
        {
          final int val = samples.get(i);

          // An else-if is enough, because a value below the current min cannot also exceed the
          // current max.
          if(min > val)
          {
            min = val;
          }
          else if(val > max)
          {
            max = val;
          }

          total += val;
        }

        mean = total/n;

        last = samples.get(n-1);

        result = new MathStats(min, max, last, mean, n);
      }

      return result;
  }
}
