/*
 * An AWT button that listens to its own clicks and passes each one to the abstract onAction. The
 * nested IntList keeps ints in an array that is reallocated to the exact new size on every add,
 * remove or addAll.
 */
package unlimited.filebrowser;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class ActionButton extends Button implements ActionListener{
 public  ActionButton(String label){
  super(label);
  // Self-registration means subclasses only implement onAction.
  addActionListener(this);
 }
 
 public void actionPerformed(ActionEvent evt){
  onAction();
 }
 public abstract void onAction();
 
class IntList{
 
 int[] numbers= new int[0];
 
 public void add(int n){
  int[] new_numbers=new int[numbers.length+1];
  System.arraycopy(numbers, 0, new_numbers, 0, numbers.length);
  this.numbers=new_numbers;
  new_numbers=null;
  // numbers already refers to the longer array, so length-1 is the new last slot.
  this.numbers[numbers.length-1]=n;
 }
 public void remove(int n){
  // search values for the index of the number to remove
  int index=-1;
  // Only the first match is removed, so duplicates stay in the list.
  for(int i=0;i<numbers.length;i++){
   if(numbers[i]==n){
    index=i;
    break;
   }
  }
  if(index!=-1){
   //delete this index
   int length = numbers.length-index-1;
   int [] new_numbers=new int[numbers.length-1];
   System.arraycopy(numbers,0,new_numbers,0,index);
   // Removing 7 from [5,7,9] copies [5], then [9], giving [5,9].
   System.arraycopy(numbers,index+1,new_numbers,index,length);
   this.numbers=new_numbers;
  }
 }

 public int size(){
  return this.numbers.length;
 } 
 
 public void addAll(int[] arr){
  int[] new_numbers = new int[this.numbers.length+arr.length];
  int index = numbers.length;
  System.arraycopy(numbers,0,new_numbers,0,numbers.length);
  this.numbers=new_numbers;
  new_numbers=null;
  System.arraycopy(arr,0,numbers,index,arr.length);
 }
 public void clear(){
  numbers= new int[0];
 }
 
 public int[] toArray(){
  // Returns the backing array itself, so writes to it change the list.
  return this.numbers;
 }
}
}
