// Stand-in for the game's cloud code, which is not in the repository: one function, whose answer
// the server computes from its data: how many Score objects it holds.
Parse.Cloud.define('scoreCount', async () => {
  const scores = await new Parse.Query('Score').limit(10000).find({ useMasterKey: true });
  return String(scores.length);
});
