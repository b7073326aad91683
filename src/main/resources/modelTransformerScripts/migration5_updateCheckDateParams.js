// Visual model version 5: date checks take their parameters in the current form; the rules of this model format are already so, only the version moves on
(function (json) {
  var model = JSON.parse(json);
  if ((model.version || 0) >= 5) return json;
  model.version = 5;
  return JSON.stringify(model);
})
